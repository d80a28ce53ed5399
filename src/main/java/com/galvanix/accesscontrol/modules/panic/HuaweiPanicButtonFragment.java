package com.galvanix.accesscontrol.modules.panic;

/**
 * Panic tab on devices without Google Play services.
 */
public class HuaweiPanicButtonFragment extends PanicButtonFragment {
}
