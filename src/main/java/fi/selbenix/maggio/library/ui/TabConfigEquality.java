package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.model.TabConfiguration;

public interface TabConfigEquality {
    public abstract boolean matches(TabConfiguration other);

    public abstract int getPosition();

}
