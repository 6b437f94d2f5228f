// Stand-in engine: runs one entity operation through its bound plug-ins, validators and own effect.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * One run: new instances of the plug-ins bound to (entity, opKey); onPreparePropertys; onAddValidators;
 * each validator over the bills still in the run (an Error drops that bill); beforeExecuteOperationTransaction
 * (a cancel stops the run); beginOperationTransaction; the operation's own effect (save stores; submit/audit/unaudit
 * set billstatus B/C/A and store; delete removes; other keys none); endOperationTransaction;
 * afterExecuteOperationTransaction. An exception from a plug-in fails the run with its message; one thrown
 * inside the transaction (begin, own effect, end) also undoes the own effect.
 */
public class Operations {

    /** Loads the bills by pk (Store.load) and runs the operation on them; a pk not found is an error. */
    public static OperationResult run(String entity, String opKey, Object[] pks, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        List<OpInfo> missing = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                Object id = pk instanceof Number ? (Object) Long.valueOf(((Number) pk).longValue()) : pk;
                DynamicObject bill = id == null ? null : Store.load(entity, id);
                if (bill == null) {
                    missing.add(new OpInfo("数据不存在: " + entity + " " + pk, ErrorLevel.Error));
                } else {
                    bills.add(bill);
                }
            }
        }
        if (bills.isEmpty() && !missing.isEmpty()) {
            OperationResult result = new OperationResult();
            for (OpInfo info : missing) {
                result.addError(info);
            }
            fail(result, missing.get(0).getMessage());
            return result;
        }
        OperationResult result = run(entity, opKey, bills.toArray(new DynamicObject[0]), option);
        for (OpInfo info : missing) {
            result.addError(info);
        }
        return result;
    }

    public static OperationResult run(String entity, String opKey, DynamicObject[] data, OperateOption option) {
        if (option == null) {
            option = OperateOption.create();
        }
        if (data == null) {
            data = new DynamicObject[0];
        }
        OperationResult result = new OperationResult();
        try {
            execute(entity, opKey, data, option, result);
        } catch (RuntimeException e) {
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            result.addError(new OpInfo(message, ErrorLevel.Error));
            fail(result, message);
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : data) {
            ids.add(bill.getPkValue());
        }
        Ui.show("operation", opKey + " on " + entity + " " + ids + (result.isSuccess() ? "" : " failed"));
        return result;
    }

    private static void execute(String entity, String opKey, DynamicObject[] data, OperateOption option,
            OperationResult result) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : Bindings.opPlugins(entity, opKey)) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Bindings.newPlugin(className);
            plugin.setContext(option, result);
            plugins.add(plugin);
        }

        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepare);
        }

        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(addValidators);
        }

        List<ExtendedDataEntity> alive = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            alive.add(new ExtendedDataEntity(data[i]));
        }
        List<String> errors = new ArrayList<>();
        for (AbstractValidator validator : addValidators.getValidators()) {
            if (alive.isEmpty()) {
                break;
            }
            validator.setContext(entity, opKey, alive.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            for (OpInfo info : validator.getMessages()) {
                result.getValidateResult().add(info);
                if (info.getLevel() == ErrorLevel.Error) {
                    errors.add(info.getMessage());
                }
            }
            alive.removeAll(validator.getFailed());
        }
        if (data.length > 0 && alive.isEmpty()) {
            fail(result, String.join("\n", errors));
            return;
        }
        DynamicObject[] bills = new DynamicObject[alive.size()];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = alive.get(i).getDataEntity();
        }

        BeforeOperationArgs before = new BeforeOperationArgs(opKey, bills);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                String message = before.getCancelMessage() != null ? before.getCancelMessage() : "操作已取消";
                result.addError(new OpInfo(message, ErrorLevel.Error));
                fail(result, message);
                return;
            }
        }

        // the transaction: an exception here undoes the operation's own effect on its bills
        List<DynamicObject> stored = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Object pk = bill.getPkValue();
            boolean isNew = pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0);
            stored.add(isNew ? null : Store.load(bill.getDataEntityType().getName(), pk));
        }
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(bills);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(begin);
            }
            com.alibaba.fastjson.JSONObject type = Bindings.operationType(entity, opKey);
            ownEffect(entity, type == null ? opKey : type.getString("type"), bills); // a typed key: its type's effect
            EndOperationTransactionArgs end = new EndOperationTransactionArgs();
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(end);
            }
        } catch (RuntimeException e) {
            // Unlike a database rollback, which undoes every write made inside the transaction,
            // this only puts back each bill's record as it was loaded before
            // beginOperationTransaction, or deletes a new bill that now has a pk. Other records
            // that plug-ins wrote to the store in the transaction stay changed.
            for (int i = 0; i < bills.length; i++) {
                if (stored.get(i) != null) {
                    Store.save(stored.get(i));
                } else if (bills[i].getPkValue() != null) {
                    Store.delete(bills[i].getDataEntityType().getName(), bills[i].getPkValue());
                }
            }
            throw e;
        }
        List<Object> pkIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            pkIds.add(bill.getPkValue());
        }
        result.setSuccessPkIds(pkIds);

        AfterOperationArgs after = new AfterOperationArgs(opKey, bills);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(after);
        }
    }

    private static void ownEffect(String entity, String opKey, DynamicObject[] bills) {
        String status = null;
        if ("submit".equals(opKey)) {
            status = "B";
        } else if ("audit".equals(opKey)) {
            status = "C";
        } else if ("unaudit".equals(opKey) || "unsubmit".equals(opKey)) {
            status = "A";
        }
        for (DynamicObject bill : bills) {
            if ("save".equals(opKey)) {
                Store.save(bill);
            } else if (status != null) {
                bill.set("billstatus", status);
                Store.save(bill);
            } else if ("delete".equals(opKey)) {
                Store.delete(entity, bill.getPkValue());
            }
        }
    }

    private static void fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        result.setSuccessPkIds(new ArrayList<Object>());
    }
}
