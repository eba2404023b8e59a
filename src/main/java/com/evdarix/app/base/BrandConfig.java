/*
 * Fixed brand values for one magazine app: version, names, keys, colours, carousel sources, login
 * and subscription texts and links. Most getters return a constant. Only the two carousel getters
 * consult getCarouselMode from AppSettings, and the activation text depends on whether the device
 * is a tablet. AppRegistrationIntentService turns the home carousel URL into a push tag, and the
 * GCM listener uses getDisplayName as the notification title.
 */
package com.evdarix.app.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.actions.UiHelper;
import com.evdarix.standalone.app.detoursenfrancemagazine.R;

/**
 * Manage Application's settings.
 */
public abstract class BrandConfig extends AppSettings
{
    //
    // Configuration
    //
    @Override
    public String getVersionName()
    {
        return "1.3";
    }

    @Override
    public int getVersionCode()
    {
        return 20170907;
    }

    @Override
    public String getAppName()
    {
        return "EscapadesHexagone";
    }

    @Override
    public int getPrimaryColor()
    {
        // Colours are ARGB ints, and alpha 0xff makes them opaque; primary, accent and toolbar
        // share this value.
        return 0xff1279b9;
    }

    @Override
    public String getLicenseKey()
    {
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmfRtJ2sXKwdq7YzneXtMGlL58ZnFf1BWc953vKUHDu9gtPsNhifqoYkbJZrW+6NtdHhBvyMyUiSdjXxHPgw3DVmwC/3dUheLrA50x4uQ3QodIljMEXQ8owc+A7eGLODDQLjh4f9ZzlKBpjB9cAROWSXsJVvHdMLlEnX6Vcr+fesGiNArOYrlnKkmZT/rYrwcv8AbZ9g4RfVH3eInXipsT9ZCRSZzVoQU38iB0JI7eg62+1POsn8xvh6H5DeOK8fVMxYgfob4HLoqfVwAtbEWZWBkdc3wdVJoWf9WtPljCMQF8OKWX4kqoQFWcFj2bvSQBzxJ/wxT0gpg5hyF935RtwIDAQAB";
    }

    @Override
    public Drawable getLogo(Context context)
    {
        return ContextCompat.getDrawable(context, R.drawable.app_logo);
    }

    @Override
    public String getHomeCarouselUrl()
    {
        // Mode 1 gives a fixed carousel feed for the home screen; any other mode defers to
        // AppSettings. A non-null result becomes a push tag during registration.
        return getCarouselMode() == 1 ? "https://static.kiosk.example/carousel/publisher/carousels/ESH-Android.json" : super.getHomeCarouselUrl();
    }

    //
    // Carousel
    //

    @Override
    public String getCategoryCarouselUrl(KCCategory category)
    {
        // Mode 0 uses that same feed for every category and ignores the category argument; other
        // modes defer to AppSettings. So one feed serves categories in mode 0 and home in mode 1.
        return (getCarouselMode() == 0 ? "https://static.kiosk.example/carousel/publisher/carousels/ESH-Android.json" : super.getCategoryCarouselUrl(category));
    }

    @Override
    public int getPublisherId()
    {
        return 52;
    }

    @Override
    public String getDisplayName(Context context)
    {
        // Context is unused; the constant name also titles push notifications.
        return "Escapades Hexagone";
    }

    @Override
    public String getAppId()
    {
        return "YOUR_APP_ID";
    }

    @Override
    public String getApiKey()
    {
        return "Y29tLm1pbGlicmlzLmRldG91cnNfZW5fZnJhbmNlLmFuZHJvaWQ6NUE0bUNzX0U=";
    }

    @Override
    public boolean isPurchaseEnabled()
    {
        // Purchases, login and account activation are all switched on for this brand.
        return true;
    }

    //
    // Kiosk config
    //

    @Override
    public boolean isLoginEnabled()
    {
        return true;
    }

    @Override
    public boolean isAccountActivationEnabled()
    {
        return true;
    }

    @Override
    public String getSubscriptionProviderId()
    {
        return "YOUR_SUBSCRIPTION_PROVIDER_ID";
    }

    @Override
    public String getForgotPasswordUrl()
    {
        return "http://abo.publisher.example/oublimdp/?title=esh";
    }

    @Override
    public String getRegistrationUrl()
    {
        return "http://abo.publisher.example/inscription/?title=esh";
    }

    @Override
    public String getSubscriberLoginText(Context context)
    {
        return "Déjà abonné(e) au magazine Escapades Hexagone.";
    }

    @Override
    public String getSubscriberLoginDetails(Context context)
    {
        return " ";
    }

    @Override
    public String getActivationButtonText(Context context)
    {
        // Phones get the short label and tablets the longer one, as decided by UiHelper.isTablet.
        return !UiHelper.isTablet(context) ? "Activez votre compte" : "Cliquez ici pour activer votre compte";
    }

    @Override
    public String getContactEmail()
    {
        return "webmaster@publisher.example";
    }

    @Override
    public String getWelcomeMessage(Context context)
    {
        return "Vous avez téléchargé l'application Escapades Hexagone numérique. Nous vous remercions pour votre confiance.";
    }

    @Override
    public String getPrivacyPolicyUrl()
    {
        return "http://www.magazine.example/charte-donnees-personnelles-et-cookies-5361";
    }

    @Override
    public String getTermsOfSaleUrl()
    {
        return "https://kiosque.publisher.example/0015-infos/9-conditions-generales-de-vente.htm";
    }

    @Override
    public int getAccentColor()
    {
        return 0xff1279b9;
    }

    //
    // Theme
    //

    @Override
    public int getTextColor()
    {
        // Opaque white, drawn on top of the toolbar colour.
        return 0xffffffff;
    }

    @Override
    public int getToolbarColor()
    {
        return 0xff1279b9;
    }
}
