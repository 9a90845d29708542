// Stand-in for the host framework's entity base: an entity read or inserted through EntityOne,
// EntityMany or EntityQuery remembers its row, so post() writes its changes back.
package cn.cerc.mis.ado;

public abstract class CustomEntity {
    private transient EntityRows<?> home;

    void bind(EntityRows<?> home) {
        this.home = home;
    }

    /** Writes this entity's values to its row in the table. */
    public void post() {
        if (home == null)
            throw new IllegalStateException(getClass().getSimpleName()
                    + " was not read through EntityOne/EntityMany; post it with EntityOne.post(entity)");
        home.postEntity(this);
    }

    /** The entity's place (from 1) among the entities read with it; 0 when it was not read. */
    public int findRecNo() {
        return home == null ? 0 : home.entities().indexOf(this) + 1;
    }
}
