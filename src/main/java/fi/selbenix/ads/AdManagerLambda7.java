/*
 * Runnable that stores a receiver and an argument and, when run, passes them to a static method
 * chosen by classId: 0 calls into AdManager with a SlotAdFlight, and any other value calls into
 * RuleEngine with an int array.
 */
package fi.selbenix.ads;

import fi.selbenix.maggio.reader.rendering.RuleEngine;

public final class AdManagerLambda7 implements Runnable {
    public final int classId;
    public final Object receiver;
    public final Object argument;

    public AdManagerLambda7(Object receiver, int classId, Object argument) {
        this.classId = classId;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.classId) {
            case 0:
                AdManager.$r8$lambda$Fz4UviMClSIGVIv_yqxn6bcYzIo((AdManager) this.receiver, (SlotAdFlight) this.argument);
                return;
            // The casts throw ClassCastException when the receiver or argument types do not match
            // classId.
            default:
                RuleEngine.$r8$lambda$ihI9ZbuYvlOvmiyUJzrceHZz1_k((RuleEngine) this.receiver, (int[]) this.argument);
                return;
        }
    }
}
