package at.bravalia.anyline;

import at.bravalia.anyline.core.RunFailure;

/** Hears a scan plug-in's debug variables and its skipped runs. */
public interface AnylineDebugListener {

    /**
     * The value's type depends on the variable, so check it before casting.
     */
    void onDebug(String name, Object value);

    void onRunSkipped(RunFailure runFailure);
}
