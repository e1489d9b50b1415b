package com.torririo.popstar;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Records what goes back to C++ through the native javaCallCpp, as "flag data". */
@Implements(popStar.class)
public class ShadowPopStar extends ShadowActivity {
	static final List<String> sent = new ArrayList<>();

	@Implementation
	protected static void javaCallCpp(int flag, String data) {
		sent.add(flag + " " + data);
	}
}
