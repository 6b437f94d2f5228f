/*
 * Guards and carries out the unaudit of a contract change bill using the change history records.
 * Before the unaudit transaction, a bill is refused when a termination agreement with billstatus
 * "C" exists for its source bill. It is also refused when its own history record is not the
 * highest change number or does not have valid status "B". An allowed bill goes through
 * newUnAditExec, which runs "bizvalid" on the next lower version in the history and marks its own
 * record "C"; the bill's valid status is then set to "A". executeOperate and throwErrorByOptResult
 * run a named operation on one bill and turn any failure into a KDException.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 变更单反审核操作插件
 */
public class ChangeRevocationOptPlugin extends AbstractOperationServicePlugIn {

    /**
     * Used only to log failed operation results in throwErrorByOptResult.
     */
    private static Log logger = LogFactory.getLog(ChangeRevocationOptPlugin.class);

    /**
     * Adds the bill number, contract number, source bill id and valid status to the loaded fields.
     * beforeExecuteOperationTransaction reads the first three and sets the last.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //单据编号
        e.getFieldKeys().add("billno");
        //合同编号
        e.getFieldKeys().add("fxyz_contractno");
        //源单ID
        e.getFieldKeys().add("fxyz_sourcebillid");
        //生效状态
        e.getFieldKeys().add("fxyz_validstatus");
    }

    /**
     * Runs before the operation's transaction, so setCancel here stops the unaudit. A KDException
     * thrown from newUnAditExec propagates out of this method.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Only the unaudit operation is checked; other operation keys pass through untouched.
        if (StringUtils.equals("unaudit", operationKey)) {
            DynamicObject[] bills = e.getDataEntities();
            // The termination check looks for a fxyz_termagree record with billstatus "C" whose
            // fxyz_srcbillid equals this bill's source bill id.
            for (DynamicObject bill : bills) {
                //判断当前合同是否终止单是否存在
                Boolean isHave = QueryServiceHelper.exists("fxyz_termagree",
                        new QFilter[]{new QFilter("fxyz_srcbillid", "=", bill.getLong("fxyz_sourcebillid"))
                                , new QFilter("billstatus", "=", "C")
                        });
                // A cancelled bill goes on to the next: no version check and no newUnAditExec for it.
                if (isHave) {
                    e.setCancel(true);
                    e.setCancelMessage("当前合同已终止，不允许反审核变更！");
                    continue;
                }
                //变更单的单号得到
                String billno =bill.getString("billno");
                //合同编号得到
                String contractno = bill.getString("fxyz_contractno");
                //合同编码与字段【来源单据编号】相等时在变更经历单中查询到一组或者多组数据
                QFilter q1 = new QFilter("fxyz_srcbillno", "=",contractno);
                // Loads every history record of this contract number, reading only the change
                // number, to find the latest version.
                DynamicObject[] changeresume =BusinessDataServiceHelper.load("fxyz_changeresume"
                        , "fxyz_currentchangenumber",new QFilter[]{q1});
                if (changeresume!=null){
                    //得到查询到的所有当前变更的次数
                    ArrayList<Integer> changeNumbers = new ArrayList<>();
                    for (DynamicObject dynamicObject : changeresume) {
                        Integer currentchangenumber = dynamicObject.getInt("fxyz_currentchangenumber");
                        changeNumbers.add(currentchangenumber);
                    }
                    //根据变更次数找出最大值
                    Integer max = Collections.max(changeNumbers);

                    // The bill's own history record is found by matching its bill number in
                    // fxyz_xbillno. If there is none, neither branch below runs, and the bill is
                    // neither refused nor changed.
                    QFilter q2 = new QFilter("fxyz_xbillno", "=", billno);
                    DynamicObject ownResume = BusinessDataServiceHelper.loadSingle("fxyz_changeresume"
                            , "fxyz_currentchangenumber,fxyz_xvalidstatus",new QFilter[]{q2});
                    if (ownResume!=null){
                        //得到当前变更单的次数
                        int currentchangenumber = ownResume.getInt("fxyz_currentchangenumber");
                        //得到当前变更单记录的生效状态
                        String xvalidstatus =ownResume.getString("fxyz_xvalidstatus");
                        //只有最新且已生效的变更单允许反审核
                        if (max.intValue() == currentchangenumber   &&  "B".equals(xvalidstatus)){
                            //撤销审核新的触发
                            newUnAditExec(bill);
                            //生效状态置为A
                            bill.set("fxyz_validstatus","A");

                        }else {
                            // For example, take records numbered 0, 1 and 2. A bill whose own
                            // record is 2 with status "B" is let through, while one at 1, or at 2
                            // with any other status, is refused with this message.
                            e.setCancel(true);
                            e.setCancelMessage("当前变更单版本不是最新版本或者未生效，不允许反审核");
                        }
                    }

                }
            }
        }
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    /**
     * Records of the same source bill that have a non-empty entity name and a status other than
     * "C" are read highest change number first. The record right after this bill's own one gives
     * the previous bill id and its entity, which is then revalidated. For example, change numbers
     * 3 (this bill), 2 and 1 select the bill of record 2.
     */
    private void newUnAditExec(DynamicObject bill) {
        QFilter qFilter1 = new QFilter("fxyz_srcbillid", "=", bill.getLong("fxyz_sourcebillid"));
        QFilter qFilter2 = QFilter.isNotNull("fxyz_xbillentity");
        QFilter qFilter3 = new QFilter("fxyz_xbillentity", "!=", "");
        QFilter qFilter4 = new QFilter("fxyz_xvalidstatus", "!=", "C");

        // The first argument is the algo key naming this query, and the DataSet rows are walked
        // once by the loop below.
        DataSet changeresumes = QueryServiceHelper.queryDataSet(this.getClass().getName()+"_newUnAditExec", "fxyz_changeresume",
                "id,fxyz_xbillid,fxyz_xbillentity,fxyz_currentchangenumber,fxyz_xvalidstatus",
                new QFilter[]{qFilter1, qFilter2,qFilter3, qFilter4},"fxyz_currentchangenumber desc");

        //按变更次数倒序，取当前单据之后的上一版本单据
        Long billId=0L;
        // Defaults to this bill's own entity name and is replaced only when a previous record is
        // found.
        String billEntity=bill.getDataEntityType().getName();
        Boolean flag = false;
        Long changeresumeId=0L;
        for (Row changeresume : changeresumes) {
            if (flag){
                billId=changeresume.getLong("fxyz_xbillid");
                billEntity=changeresume.getString("fxyz_xbillentity");
                break;
            }else if(bill.getString("id").equals(changeresume.getString("fxyz_xbillid"))){
                changeresumeId=changeresume.getLong("id");
                flag=true;
            }
        }
        // billId stays 0 when this bill's row is the last one or is not found. The previous
        // version is run as the entity type its history row names.
        executeOperate(billId, billEntity, "bizvalid");

        // Marking this bill's record "C" excludes it from this method's query on later calls.
        DynamicObject changeresume = BusinessDataServiceHelper.loadSingle(changeresumeId, "fxyz_changeresume");
        changeresume.set("fxyz_xvalidstatus","C");
        // update writes the changed status of the record loaded just above.
        SaveServiceHelper.update(changeresume);
    }

    /**
     * 执行任意操作方法的封装
     *
     * @param billId       操作单据ID
     * @param entityKey    实体标识
     * @param operationkey 操作标识
     * @return 操作结果
     */
    public OperationResult executeOperate(Long billId, String entityKey, String operationkey) {
        // Runs the given operation on the single bill id with the options from
        // createOperateOption, then throws if it failed. A result that is returned has therefore
        // passed both success checks.
        OperateOption operateOption = createOperateOption();
        OperationResult optResult = OperationServiceHelper.executeOperate(operationkey, entityKey, new Object[]{billId}, operateOption);
        //如果 operate 方法调用异常，需要获取异常信息原抛出
        throwErrorByOptResult(optResult);
        return optResult;
    }

    /**
     * 配置操作选项
     *
     * @return 操作选项
     */
    private OperateOption createOperateOption() {
        // Sets six option variables, all as strings: form is "List" and the other five are "true".
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("form", "List");
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("isStrict", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("isunaditexecbizvalid", "true");
        return operateOption;

    }

    /**
     * 是否操作成功，根据运行结果抛错
     *
     * @param optResult 操作结果
     */
    private void throwErrorByOptResult(OperationResult optResult) {
        // A failure is either an unsuccessful result or an unsuccessful validate result. The
        // message is the result message followed directly by each non-null error or validation
        // message, with no separator. For example, "failed" with infos "a" and "b" becomes
        // "failedab".
        if (!optResult.isSuccess() || !optResult.getValidateResult().isSuccess()) {
            logger.info("更新业务单据状态接口,调用操作异常");
            StringBuffer msg = new StringBuffer();
            msg.append(optResult.getMessage());
            List<IOperateInfo> errList;
            if (optResult.getAllErrorOrValidateInfo() != null) {
                errList = optResult.getAllErrorOrValidateInfo();
                Iterator<IOperateInfo> errIterator = errList.iterator();
                while (errIterator.hasNext()) {
                    IOperateInfo err = errIterator.next();
                    if (err.getMessage() != null) {

                        msg.append(err.getMessage());
                    }
                }
            }
            logger.info("更新业务单据状态接口,调用操作异常,异常消息：" + msg.toString());
            // The exception carries the joined message, so the caller sees the same text that was
            // logged.
            throw new KDException(msg.toString());
        }
    }

    /**
     * Resets the bill's valid status to "A", marks its own history record "C", and revalidates an
     * earlier version as fxyz_conventionalcont_inh. The outcome is reported only through the
     * operation result message; unlike executeOperate, a failed operation does not throw here.
     */
    private void oldUnAditExec(DynamicObject bill) {
        //撤销审核后合同的生效为否
        bill.set("fxyz_validstatus","A");
        //本撤销单的单号
        String billno =bill.getString("billno");
        //合同编号
        String contractno = bill.getString("fxyz_contractno");
        //合同编码与字段【来源单据编号】相等时在变更经历单中查询到一组或者多组数据
        QFilter q1 = new QFilter("fxyz_srcbillno", "=",contractno);
        //根据合同编码在变更履历表中查询变更数据
        DynamicObject[] changeresume =BusinessDataServiceHelper.load("fxyz_changeresume"
                , "fxyz_xbillno,fxyz_xvalidstatus,fxyz_currentchangenumber,fxyz_xbillid",new QFilter[]{q1});
        if (changeresume!=null){
            //只有两条变更履历时
            if (changeresume.length==2){
                for (DynamicObject dynamicObject : changeresume) {
                    //当前单据对应的履历记录置为失效
                    if (dynamicObject.getString("fxyz_xbillno").equals(billno)){
                        dynamicObject.set("fxyz_xvalidstatus","C");
                        //去更新“撤销单”
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    }
                    //变更次数为0的记录
                    if (dynamicObject.getInt("fxyz_currentchangenumber")==0){
                        //该记录关联的单据ID
                        long xbillid = dynamicObject.getLong("fxyz_xbillid");
                        //对该单据执行操作“bizvalid”
                        OperationResult result = OperationServiceHelper.executeOperate("bizvalid", "fxyz_conventionalcont_inh", new Object[]{xbillid}, OperateOption.create());
                        boolean success = result.isSuccess();
                        if (success) {
                            this.getOperationResult().setMessage("单次变更反审核成功，变更单id为：" + xbillid+result.getMessage());
                        } else {
                            this.getOperationResult().setMessage("单次变更反审核失败:" + result.getMessage());
                        }
                    }
                }
            }else {
                //多次变更时，取已生效的最大变更次数对应的单据
                HashMap<Integer, Long> billIdByChangeNumber = new HashMap<>();
                // With any other count, the bill's own record is set to "C" before its status is
                // read, so it never enters the map. Of the rest, only records with status "B" are
                // kept, keyed by change number, and a repeated number keeps the last bill id read.
                // For example, records 1 "B" and 2 "B" (this bill) leave the map as 1 → record 1's
                // bill id, and that bill is revalidated.
                for (DynamicObject dynamicObject : changeresume) {
                    //当前单据对应的履历记录置为失效
                    if (dynamicObject.getString("fxyz_xbillno").equals(billno)){
                        dynamicObject.set("fxyz_xvalidstatus","C");
                        //去更新“撤销单”
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    }
                    //得到当前变更的次数
                    int currentchangenumber = dynamicObject.getInt("fxyz_currentchangenumber");
                    //得到当前变更单的已生效版本状态
                    String xvalidstatus = dynamicObject.getString("fxyz_xvalidstatus");
                    //查ID
                    long xbillid = dynamicObject.getLong("fxyz_xbillid");

                    if ("B".equals(xvalidstatus)){
                        billIdByChangeNumber.put(currentchangenumber,xbillid);
                    }
                }
                // If no other record has status "B", no operation runs and no message is set.
                if (!billIdByChangeNumber.isEmpty()){
                    Set<Integer> numbers = billIdByChangeNumber.keySet();
                    Integer maxNumber = Collections.max(numbers);
                    //最大变更次数对应的单据ID
                    Long maxId = billIdByChangeNumber.get(maxNumber);
                    //执行操作：bizvalid
                    OperationResult result = OperationServiceHelper.executeOperate("bizvalid", "fxyz_conventionalcont_inh", new Object[]{maxId}, OperateOption.create());
                    boolean success = result.isSuccess();
                    if (success) {
                        this.getOperationResult().setMessage("单次变更反审核成功，变更单id为：" + maxId+result.getMessage());
                    } else {
                        this.getOperationResult().setMessage("单次变更反审核失败" + result.getMessage());
                    }
                }
            }
        }

    }
}
