/*
 * Stateless singleton that turns boolean facts about the vault into unlock decisions. Callers
 * gather the flags themselves and can call the methods in any order.
 */
package com.soltetix.privacyvault.vault;

public final class VaultAccessPolicy {
    public static final VaultAccessPolicy INSTANCE = new VaultAccessPolicy();

    public enum MasterSource {
        SESSION,
        LOCAL,
        NEW,
        RECOVERY
    }

    private VaultAccessPolicy() {
    }

    /**
     * Checks run in fixed priority: a session key wins, then local config, then either recovery
     * flag. For example, (false, true, true, false) gives LOCAL, and all false gives NEW.
     */
    public final MasterSource masterSource(
            boolean hasSessionMasterKey,
            boolean hasLocalUnlockConfig,
            boolean hasRecoveryPackage,
            boolean hasRecoveryData
    ) {
        if (hasSessionMasterKey) return MasterSource.SESSION;
        if (hasLocalUnlockConfig) return MasterSource.LOCAL;
        if (hasRecoveryPackage || hasRecoveryData) return MasterSource.RECOVERY;
        return MasterSource.NEW;
    }

    public final boolean mayOpenWithoutPrompt(
            boolean promptUnlock,
            boolean hasSessionMasterKey,
            boolean deviceTrusted
    ) {
        // Opens without a prompt only if no prompt was requested, a session key exists and the
        // device is trusted.
        return !promptUnlock && hasSessionMasterKey && deviceTrusted;
    }

    public final boolean mayRecoverStateRead(boolean failClosed, boolean hasSessionMasterKey, boolean hasState) {
        // failClosed vetoes the read outright; otherwise either a session key or existing state is
        // enough.
        return !failClosed && (hasSessionMasterKey || hasState);
    }
}
