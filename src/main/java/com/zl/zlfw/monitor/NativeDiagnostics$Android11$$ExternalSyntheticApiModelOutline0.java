/*
 * An empty final class with no members, in the monitor package.
 */
package com.zl.zlfw.monitor;

public final class NativeDiagnostics$Android11$$ExternalSyntheticApiModelOutline0 {
}
