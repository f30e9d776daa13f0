package com.crashlytics.tools.utils.elf;

/**
 * The ELF e_machine values of the Android ABIs, with the architecture names used in cSYM files.
 */
public enum EMachine {
    EM_386(3, "x86"),
    EM_MIPS(8, "mips"),
    EM_ARM(40, "arm"),
    EM_X86_64(62, "x86_64"),
    EM_AARCH64(183, "aarch64");

    private final int _value;
    private final String _machineName;

    private EMachine(int value, String machineName) {
        _value = value;
        _machineName = machineName;
    }

    /**
     * @return the architecture name for an e_machine value, or "unknown"
     */
    public static String getMachineName(int eMachine) {
        // A linear search over the constants. Any other value gives "unknown" instead of throwing.
        for (EMachine machine : values()) {
            if (machine._value == eMachine) {
                return machine._machineName;
            }
        }
        return "unknown";
    }
}
