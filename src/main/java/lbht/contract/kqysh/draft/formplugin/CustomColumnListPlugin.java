/*
 * Fills the next-auditor column of a list by swapping in a data provider. Its getData first loads
 * the normal page, then collects the page's primary keys as strings and asks
 * ViewFlowchartUtil.getNextAuditor for each bill's next auditor. The answers are written into
 * fxyz_approvalnode, so the column is filled per page and only on the rows actually fetched.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;

import lbht.basic.common.ViewFlowchartUtil;

/** 填充 列表中下一审核人信息
 */
public class CustomColumnListPlugin extends AbstractListPlugin {
    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // An anonymous provider makes the lookup run on every page load, after the base query has
        // filled the rows.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(final int start, final int limit) {
                DynamicObjectCollection dynObjs = super.getData(start, limit);
                List<String> ids = new ArrayList<>();
                if (dynObjs.size() > 0){
                    dynObjs.forEach(v -> ids.add(String.valueOf(v.getPkValue())));
                }
                if(ids.size() > 0) {
                    setNextAuditor(dynObjs, ids);
                }
                return dynObjs;
            }
        });
    }

    private void setNextAuditor(DynamicObjectCollection collection, List<String> ids){
        Map<String, String> nextAuditor = ViewFlowchartUtil.getNextAuditor(ids);
        
        // The page's object type is checked because the list may not carry fxyz_approvalnode;
        // without that property, or with no auditors returned, the rows are left untouched.
        Boolean hasApprovalNode = collection.getDynamicObjectType().getProperties().stream()
                                        .anyMatch(e-> "fxyz_approvalnode".equals(e.getName()));
        if(nextAuditor.isEmpty() || !hasApprovalNode) return;

        collection.forEach(v -> {
            String id = String.valueOf(v.getPkValue());
            // Ids missing from the map get an empty string rather than null.
            v.set("fxyz_approvalnode", nextAuditor.get(id) == null ? "" : nextAuditor.get(id));
        });
    }
}
