/*
 * Resolves a service name to a fixed implementation class name and returns the instance that
 * TypesContainer supplies for that class; unregistered names throw a localized RuntimeException
 * naming the service and current app.
 */
package lbht.contract.kqysh.draft.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;

public class ServiceFactory {
    /**
     * Filled once by the static block with exactly three entries; lookups must match a key
     * exactly.
     */
    private static Map<String , String>serviceMap=new HashMap<>();

    static {
        serviceMap.put("CasPayBillSynContractService", "lbht.contract.kqysh.draft.mservice.CasPayBillSynContractImpl");//合同付款单同步合同
        serviceMap.put("IAttachmentService", "lbht.contract.kqysh.draft.mservice.AttachmentServiceImpl");//附件中心
        serviceMap.put("PushService", "lbht.contract.kqysh.draft.mservice.ContractPushImpl");
    }

    /**
     * 获取实例
     */
    public static Object getService(String serviceName){
        String className=serviceMap.get(serviceName);
        // Null means the name is unregistered, since no stored value is null.
        if(className==null){
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现在%s未找到", "ServiceFactory_Contract", "fxyz.contract.serviceHelper", new Object[0]), serviceName,appName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
