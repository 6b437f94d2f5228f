package lbht.basic.business.formplugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 合同列表业务操作插件基类。
 * <p>
 * Names the business operations of the contract list: "cancelcon" (合同作废, bill fxyz_cancelcon) and
 * "termagree" (协议终结, bill fxyz_termagree), and their list operations "cancelconlist" and
 * "termagreelist", which open the business bills of the selected contracts (see the subclasses).
 */
public class ContractBusinessListPlugin extends AbstractListPlugin {

    /** 业务操作：操作标识 → 业务名称 */
    public Map<String, String> getBusinessOp() {
        Map<String, String> ops = new LinkedHashMap<>();
        ops.put("cancelcon", "合同作废");
        ops.put("termagree", "协议终结");
        return ops;
    }

    /** 业务单列表操作：操作标识（业务操作标识 + "list"）→ 列表标题 */
    public Map<String, String> getBusinessOpList() {
        Map<String, String> ops = new LinkedHashMap<>();
        ops.put("cancelconlist", "合同作废");
        ops.put("termagreelist", "协议终结");
        return ops;
    }
}
