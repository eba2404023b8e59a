package com.evdarix.mlks.core.ui.custom;

/** Told by a KioskCustomView about its loading; the kiosk lists need no callback of it. */
public interface CustomViewListener {
}
