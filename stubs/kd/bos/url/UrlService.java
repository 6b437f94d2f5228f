// Stand-in for the host platform's URL service: the full download address of an attachment path under the client path.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    public static String getAttachmentFullUrl(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        return RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=" + path;
    }
}
