// Stand-in for the Cognito SDK's CognitoUserAttributes: a user's attributes by name.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import java.util.HashMap;
import java.util.Map;

public class CognitoUserAttributes {
    private final Map<String, String> mAttributes = new HashMap<>();

    public CognitoUserAttributes() { }

    CognitoUserAttributes(Map<String, String> attributes) { mAttributes.putAll(attributes); }

    public void addAttribute(String name, String value) { mAttributes.put(name, value); }

    public Map<String, String> getAttributes() { return mAttributes; }
}
