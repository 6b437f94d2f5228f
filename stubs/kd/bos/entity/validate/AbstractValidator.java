// Stand-in for the host platform's operation validator: validate() checks dataEntities and adds messages.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import standin.OpInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private final List<OpInfo> messages = new ArrayList<>();
    private final List<ExtendedDataEntity> failed = new ArrayList<>();

    /** Stand-in extra: the engine sets what this validator checks before validate(). */
    public void setContext(String entityKey, String operateKey, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public abstract void validate();

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new OpInfo(message, level));
        if (level == ErrorLevel.Error && dataEntity != null && !failed.contains(dataEntity)) {
            failed.add(dataEntity);
        }
    }

    /** Stand-in extra: the messages added so far. */
    public List<OpInfo> getMessages() {
        return messages;
    }

    /** Stand-in extra: the bills that got an Error. */
    public List<ExtendedDataEntity> getFailed() {
        return failed;
    }
}
