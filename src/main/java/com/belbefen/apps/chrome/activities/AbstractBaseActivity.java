/*
 * Wraps every screen in one shared layout that holds a toolbar, a banner ad area and a content
 * frame, and applies a stored language before any resources are loaded. The locale is swapped in
 * attachBaseContext, which runs before onCreate, so the default preferences are read there first.
 * A subclass passes its own layout to setContentView, which builds the shell, creates the
 * AdManager, sets up the toolbar and then calls the subclass's initContent. replaceFragment
 * returns an uncommitted transaction on R.id.main_content that the caller must commit.
 */
package com.belbefen.apps.chrome.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belbefen.apps.chrome.ads.AdManager;
import com.belbefen.apps.chrome.utils.Logger;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.belbefen.apps.chrome.R;

import java.util.Locale;

public abstract class AbstractBaseActivity extends AppCompatActivity {

  public static final String CURRENT_MEDIA_DESCRIPTION =
      "com.belbefen.apps.musicplayer.CURRENT_MEDIA_DESCRIPTION";

  public static boolean sRecreated = false;
  public LinearLayout adsContainer;
  /**
   * Assigned in applyStoredLanguage during attachBaseContext, so it is already set by the time
   * onCreate runs.
   */
  public SharedPreferences preferences;
  public InterstitialAd interstitialAd;
  public Handler handler;
  public Runnable delayedTask;
  public Toolbar toolbar;
  /**
   * Null until setContentView builds it; destroyAds, pauseAds, resumeAds and
   * onConfigurationChanged dereference it without a check, so they need setContentView to have run
   * first.
   */
  public AdManager adManager;


  @Override
  public void attachBaseContext(Context newBase) {
    super.attachBaseContext(applyStoredLanguage(newBase));
  }

  /**
   * Reads "LANG" and falls back to the device language, so a stored "de" yields Locale("de"). It
   * also becomes the process default. From API 24 a new configuration context is returned; on
   * older versions the existing resources are changed in place.
   */
  private Context applyStoredLanguage(Context newBase) {
    preferences = PreferenceManager.getDefaultSharedPreferences(newBase);
    String storedLang = preferences.getString("LANG", Locale.getDefault().getLanguage());
    Locale locale = new Locale(storedLang);
    Locale.setDefault(locale);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      newBase = createLocalizedContext(newBase, locale);
    } else {
      newBase = updateResourcesLocale(newBase, locale);
    }
    return newBase;
  }

  /**
   * Older-API path: it writes the locale into the shared Resources configuration and returns the
   * same context it was given.
   */
  private Context updateResourcesLocale(Context context, Locale locale) {
    Resources resources = context.getResources();
    Configuration configuration = resources.getConfiguration();
    configuration.locale = locale;
    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    return context;
  }

  public void destroyAds(){
    adManager.destroy();
  }

  public void pauseAds(){
    adManager.pause();
  }

  public void resumeAds(){
    adManager.resume();
  }

  public FirebaseAnalytics getAnalytics() {
    // Casts the application object, so it needs CastApplication as the app class; its analytics
    // field is set in CastApplication.onCreate.
    return ((CastApplication) getApplication()).analytics;
  }

  public Toolbar getToolbar() {
    return toolbar;
  }

  /**
   * Needs a view with id R.id.toolbar, which setContentView provides by inflating the base layout
   * first. The up arrow it enables is handled in onOptionsItemSelected.
   */
  public void initToolbar() {
    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Destroys the current ad and then resumes the same manager.
    adManager.destroy();
    adManager.resume();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs after super.onCreate; subclasses usually call setContentView after this, so ads,
    // toolbar and initContent come later than setupExtras.
    excludeFromAutofill();
    setupExtras();
  }

  public void setupExtras() {}

  private void excludeFromAutofill() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Only from API 26; marking the decor view excludes the whole window's view tree from
      // autofill.
      getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }
  }

  private void requestInterstitialAd() {
    interstitialAd.loadAd(new AdRequest.Builder().build());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Errors from tearing down ads are logged and swallowed so that destroying the activity does
    // not crash; the null check covers activities that never called setContentView.
    try {
      if (adManager!=null){
        adManager.destroy();
      }
    } catch (Exception ex) {
      Logger.logException(ex);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The toolbar's up arrow behaves exactly like the system back action.
      case android.R.id.home:
        onBackPressed();
        return true;
      default:break;
    }
    return super.onOptionsItemSelected(item);
  }

  // Inflates the given layout into the shared base layout that also hosts the toolbar and the ad banner.
  @Override
  public void setContentView(int layoutResId) {
    super.setContentView(R.layout.activity_abstract_base);
    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    View activityView = null;
    if (inflater != null) {
      // The child layout is inflated with no parent, then placed in R.id.container after any
      // earlier children are removed.
      activityView = inflater.inflate(layoutResId, null, false);
    }
    adsContainer = findViewById(R.id.ads_container);
    FrameLayout container = findViewById(R.id.container);
    if (container != null) {
      container.removeAllViews();
      container.addView(activityView);
    }

    // A banner-only manager bound to the ad container; a new one is built on every setContentView
    // call.
    adManager = new AdManager.Builder(this)
        .setContainer(adsContainer)
        .setAdUnit(AdManager.DEFAULT_AD_UNIT)
        .setInterstitialEnabled(false)
        .setBannerEnabled(true)
        .build();
    adManager.resume();
    initToolbar();
    // Runs last, so the subclass's views, toolbar and ads already exist when it runs.
    initContent();
  }

  @TargetApi(Build.VERSION_CODES.N)
  private Context createLocalizedContext(Context newBase, Locale locale) {
    Configuration currentConfiguration = newBase.getResources().getConfiguration();
    currentConfiguration.setLocale(locale);
    return newBase.createConfigurationContext(currentConfiguration);
  }

  public abstract void initContent();

  public void launchActivity(Class<?> clazz) {
    startActivity(new Intent(this, clazz));
  }

  public FragmentTransaction replaceFragment(Fragment fragment, String backTag) {

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    // The same string is both the back-stack name and the fragment tag.
    transaction.addToBackStack(backTag);
    transaction.replace(R.id.main_content, fragment, backTag);
    return transaction;
  }
}
