/*
 * Inherits every setting from BrandConfig and adds or overrides nothing.
 */
package com.evdarix.app;

import com.evdarix.app.base.BrandConfig;

public class AppConfig extends BrandConfig
{


}
