package com.evdarix.app;

import com.evdarix.app.base.BaseApplication;

/**
 * The app's Application: BaseApplication with AppConfig as its settings.
 */
public class AppApplication extends BaseApplication
{
}
