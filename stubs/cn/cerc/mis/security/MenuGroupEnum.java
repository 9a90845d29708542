// Stand-in for the host framework's menu groups that screens are listed under.
package cn.cerc.mis.security;

public enum MenuGroupEnum {
    基本设置
}
