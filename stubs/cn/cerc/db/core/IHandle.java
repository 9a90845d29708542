// Stand-in for the host framework's handle (cn.cerc.db.core): what every form, service and
// entity call carries, giving the signed-in session (corp and user).
package cn.cerc.db.core;

public interface IHandle {

    ISession getSession();

    void setSession(ISession session);

    default String getCorpNo() {
        return getSession().getCorpNo();
    }

    default String getUserCode() {
        return getSession().getUserCode();
    }
}
