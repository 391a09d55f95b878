// Stand-in for AWS Mobile auth core's StartupAuthResult (a type only: the app reads the outcome
// from IdentityManager).
package com.amazonaws.mobile.auth.core;

public class StartupAuthResult {
    StartupAuthResult() { }
}
