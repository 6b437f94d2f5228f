/*
 * Lets the user add or edit rows of the party entry fxyz_entryentity through the modal form
 * fxyz_contract_tenant_edit. The add container, label and image, the edit image and the
 * fxyz_edit_tenant grid cell all open that form with custom params. Add sends the current row
 * count and isNew true. Edit sends the row's current values and its index. When the modal closes
 * with action id "tenantedit", closedCallBack appends a new row or reuses the returned index,
 * writes the returned values into that row, and then runs the tenant_update operation.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ContractTenantEditBillPlugin extends  AbstractBillPlugIn implements CellClickListener,RowClickEventListener{
	private static final Log logger = LogFactory.getLog(ContractTenantEditBillPlugin.class);
	/**
	 * Maps action type number to name, loaded once per plugin instance in initialize.
	 */
	private HashMap mActionTypeMap;
	@Override
    public void initialize() {
        super.initialize();
        
        mActionTypeMap = new HashMap();
        // Only records with enable = "1" are loaded; if two records share a number, the later put
        // overwrites the earlier name.
        DynamicObject[] actionCollections = BusinessDataServiceHelper.load("fxyz_qys_action_type", "id,number,name",
                new QFilter("enable", "=", "1").toArray());
        for (int i = 0; i < actionCollections.length; ++i){
            mActionTypeMap.put(actionCollections[i].getString("number"), actionCollections[i].getString("name"));
        }
        

    }

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//获取到容器
        Container addTenant = this.getControl("fxyz_flex_tenant_add");
        //点击事件监听
        addTenant.addClickListener(this);
        
        //获取到超链接
        Label addTenantLb = this.getControl("fxyz_lbt_tenant_add");
        //超链接点击事件监听
        addTenantLb.addClickListener(this);
        
        //获取到超链接
        addTenantLb = this.getControl("fxyz_lbi_tenant_add");
        //超链接点击事件监听
        addTenantLb.addClickListener(this);
        
        Image editTenantImage = this.getControl("fxyz_lbi_tenant_edit");
        editTenantImage.addClickListener(this);
        EntryGrid tenantGrid = this.getControl("fxyz_entryentity");
        tenantGrid.addCellClickListener(this);

        

    }

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void afterLoadData(EventObject e) {
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String billstatus = dataEntity.getString("billstatus");
        //只有暂存（保存）状态的单据可以编辑
        if (billstatus.equals("A")){
        	switch (source.getKey()) {
			case "fxyz_flex_tenant_add":
			case "fxyz_lbt_tenant_add":
            case "fxyz_lbi_tenant_add": {
            	FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("fxyz_contract_tenant_edit");
				parameter.setCloseCallBack(new CloseCallBack(this, "tenantedit"));
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				// The current row count is the index an appended row would get, e.g. 3 rows gives
				// 3, but closedCallBack ignores "row" when isNew is true and appends with
				// createNewEntryRow instead.
				parameter.setCustomParam("row", this.getModel().getEntryRowCount("fxyz_entryentity"));
				parameter.setCustomParam("isNew", true);
				
				//判断是否模板转过来的
				DynamicObject templateObject = (DynamicObject) this.getModel().getValue("fxyz_template");
				if(null != templateObject){
					parameter.setCustomParam("template", templateObject.getString("id"));
				}
				parameter.setCustomParam("isTemplate", this.getModel().getValue("fxyz_issample"));
				this.getView().showForm(parameter);
            }
            break;
            
            case "fxyz_lbi_tenant_edit":{
            	int row = this.getModel().getEntryCurrentRowIndex("fxyz_entryentity");
            	// -1: the entry has no rows or no focused row, so there is nothing to edit.
            	if (row >= 0) {
            		editRowTenant(row);
            	}
            }
            break;
            default:
            break;
			}
        }
	}
	
	/**
	 * Opens the same modal in edit mode, prefilled from entry row row; fxyz_party and fxyz_side
	 * are cast to DynamicObject and read with getLong, so both must be filled on that row or the
	 * call throws on null.
	 */
	private void editRowTenant(int row){
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("fxyz_contract_tenant_edit");
		parameter.setCloseCallBack(new CloseCallBack(this, "tenantedit"));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("tenant", ((DynamicObject)this.getModel().getValue("fxyz_party",row)).getLong("id"));
		parameter.setCustomParam("class", ((DynamicObject)this.getModel().getValue("fxyz_side",row)).getLong("id"));
		
		//地址
		parameter.setCustomParam("address", this.getModel().getValue("fxyz_addres",row));
		//开户行
		parameter.setCustomParam("bank", this.getModel().getValue("fxyz_bank",row));
		//账号
		parameter.setCustomParam("account", this.getModel().getValue("fxyz_account",row));
		//统一社会信用代码
		parameter.setCustomParam("codes", this.getModel().getValue("fxyz_codes",row));
		//代理人
		parameter.setCustomParam("agent", this.getModel().getValue("fxyz_agent",row));
		//法定代理人
		parameter.setCustomParam("legal", this.getModel().getValue("fxyz_legal",row));
		//电话
		parameter.setCustomParam("phone", this.getModel().getValue("fxyz_phone",row));
		// row with isNew false makes closedCallBack overwrite this same row instead of appending
		// one.
		parameter.setCustomParam("row", row);
		parameter.setCustomParam("isNew", false);
		
		
		this.getView().showForm(parameter);
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		 FormOperate operate = (FormOperate) args.getSource();
		 String opKey = operate.getOperateKey();
		 super.beforeDoOperation(args);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
	}

	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
	}
	
	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		
		// Only closes of the tenant editor opened by click or editRowTenant are handled; other
		// action ids fall through untouched.
		if("tenantedit".equals(closedCallBackEvent.getActionId())) {
			@SuppressWarnings("unchecked")
			Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
			// With no return data the entry is left unchanged and tenant_update is not run.
			if(null != returnData) {
				//获取到行索引
				int row=  0;
				//是否新增行
				if((boolean)returnData.get("isNew")){
					 // The index returned for the appended row becomes the target of every
					 // setValue below.
					 row = this.getModel().createNewEntryRow("fxyz_entryentity");
				}else{
					 // In edit mode this is the index editRowTenant sent, so the same row is
					 // overwritten.
					 row = (int)returnData.get("row");
				}
				//设置带出内容
				
				this.getModel().setValue("fxyz_party", returnData.get("tenant"),row);
				// The counterpart name is copied from the tenant's name, so tenant must come back
				// as a non-null DynamicObject.
				this.getModel().setValue("fxyz_counterpart_name", ((DynamicObject)returnData.get("tenant")).getString("name"),row);
				this.getModel().setValue("fxyz_side", returnData.get("class"),row);
				
				//地址
				this.getModel().setValue("fxyz_addres", returnData.get("address"),row);
				//开户行
				this.getModel().setValue("fxyz_bank", returnData.get("bank"),row);
				//账号
				this.getModel().setValue("fxyz_account", returnData.get("account"),row);
				//统一社会信用代码
				this.getModel().setValue("fxyz_codes", returnData.get("codes"),row);
				//代理人
				this.getModel().setValue("fxyz_agent", returnData.get("agent"),row);
				//法定代理人
				this.getModel().setValue("fxyz_legal", returnData.get("legal"),row);
				//电话
				this.getModel().setValue("fxyz_phone", returnData.get("phone"),row);
				
				// Runs only after every field of the row has been written, so the operation sees
				// the complete row.
				this.getView().invokeOperation("tenant_update");
			}
		}
    }
	
	/**
	 * Only the fxyz_edit_tenant column opens the editor, for the clicked row; other cells do
	 * nothing.
	 */
	public void cellClick(CellClickEvent cellClickEvent) {
		//获取到点击的行索引
        int row = cellClickEvent.getRow();
        String fieldKey = cellClickEvent.getFieldKey();
        //判断点击的字段
        if("fxyz_edit_tenant".equals(fieldKey)){
        	//编辑行上相对方
        	editRowTenant(row);
        }
        
    }
	
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
       
    }
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
	}
	
}
