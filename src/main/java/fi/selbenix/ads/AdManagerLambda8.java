/*
 * Runnable holding a receiver and an argument that, when run, forwards them to a static method
 * picked by classId: 0 calls into AdManager with a SlotAdFlight, and every other value calls into
 * RuleEngine with a String.
 */
package fi.selbenix.ads;

import fi.selbenix.maggio.reader.rendering.RuleEngine;

public final class AdManagerLambda8 implements Runnable {
    public final int classId;
    public final Object receiver;
    public final Object argument;

    public AdManagerLambda8(Object receiver, int classId, Object argument) {
        this.classId = classId;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.classId) {
            case 0:
                AdManager.$r8$lambda$_GeP6oH_tEqg0YVl1KmEdDLiI_c((AdManager) this.receiver, (SlotAdFlight) this.argument);
                return;
            // Any classId other than 0 lands here, so a wrong id fails only at the casts, with
            // ClassCastException.
            default:
                RuleEngine.$r8$lambda$eb9Vz_ksaZJ0OlyPTNSxh_rdSc4((RuleEngine) this.receiver, (String) this.argument);
                return;
        }
    }
}
