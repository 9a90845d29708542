// Stand-in for the host framework's menu groups that screens are listed under.
package cn.cerc.mis.security;

public enum MenuGroupEnum {
    基本设置, 日常操作, 管理报表, 管理模组, 选购菜单, 其它工具
}
