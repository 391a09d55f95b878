// Stand-in for the Cognito SDK's continuations.MultiFactorAuthenticationContinuation (a type in handler signatures only:
// the local pool asks for no challenge or MFA code).
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public class MultiFactorAuthenticationContinuation {
}
