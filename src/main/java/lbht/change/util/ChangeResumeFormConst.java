package lbht.change.util;

/**
 * 变更履历相关常量
 */
public class ChangeResumeFormConst {
    /** 是否启用变更履历：页面缓存键，也是打开变更单时传递的自定义参数名 */
    public static final String ENABLE_CHANGERESUME = "enablechangeresume";
    /** 变更履历实体 */
    public static final String CHANGERESUME_ENTITY = "fxyz_changeresume";
}
