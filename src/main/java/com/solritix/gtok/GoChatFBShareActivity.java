/*
 * Share screen that reuses GoChatShareActivity unchanged.
 */
package com.solritix.gtok;

import com.brivaria.gochat.activity.GoChatShareActivity;

public class GoChatFBShareActivity extends GoChatShareActivity {

}
