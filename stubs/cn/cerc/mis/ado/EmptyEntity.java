// Stand-in for the host framework's entity of no fields (a service that takes or gives no head or lines).
package cn.cerc.mis.ado;

public class EmptyEntity extends CustomEntity {
}
