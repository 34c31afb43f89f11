// Stand-in for the Infobip SDK's org.infobip.mobile.messaging.UserAttributes (the app passes none: type only).
package org.infobip.mobile.messaging;

public class UserAttributes {
}
