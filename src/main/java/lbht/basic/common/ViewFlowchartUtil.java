package lbht.basic.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 流程图查看工具：单据当前待审批的处理人。
 */
public class ViewFlowchartUtil {
    /** Pending workflow tasks: businesskey = the bill's pk as text, assignee = the handler's name. */
    public static final String TASK_ENTITY = "wf_task";

    /**
     * The next auditors of the given bills, keyed by the bill pk as text. Several pending tasks of
     * one bill give their handlers joined by ","; bills without a pending task are left out.
     */
    public static Map<String, String> getNextAuditor(List<String> billIds) {
        Map<String, String> result = new HashMap<>();
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("businesskey", "in", billIds);
        for (DynamicObject task : QueryServiceHelper.query(TASK_ENTITY, "businesskey,assignee", new QFilter[]{filter})) {
            String billId = task.getString("businesskey");
            String assignee = task.getString("assignee");
            if (billId == null || assignee == null || assignee.isEmpty()) {
                continue;
            }
            String known = result.get(billId);
            result.put(billId, known == null ? assignee : known + "," + assignee);
        }
        return result;
    }
}
