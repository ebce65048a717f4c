package com.galdavex.createvideostatus.activity;

import android.content.Intent;
import android.os.Bundle;

import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.constants.AppPreferences;
import com.galdavex.createvideostatus.model.AppVersion;
import com.galdavex.createvideostatus.network.ApiClient;
import com.galdavex.createvideostatus.network.ApiService;
import com.galdavex.createvideostatus.network.ResponseParser;
import com.galdavex.createvideostatus.rating.RatingPrompter;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher: counts the session, loads the server's settings (the media base URLs and the
 * package the app now lives under), then opens Home, or the move notice when that package is
 * another app's. Offline, BaseActivity's dialog covers it.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarContentView(R.layout.activity_splash);
        RatingPrompter.getInstance(this).recordLaunch();
        if (dialog != null) {
            return;
        }
        ApiClient.getRetrofitClient().create(ApiService.class).getAppSettings().enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleConnectionState(false);
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!ResponseParser.parseResponse(response.body()).isSuccess()) {
                    handleConnectionState(false);
                    return;
                }
                AppVersion settings = ResponseParser.parseAppVersion(response.body());
                AppPreferences preferences = AppPreferences.getInstance(SplashActivity.this);
                preferences.putString("baseUrlImage", settings.getImagePath());
                preferences.putString("baseUrlVideo", settings.getVideoPath());
                preferences.putString("baseUrlZip", settings.getZipPath());
                preferences.putString("package_name", settings.getPackage_name());
                boolean moved = !getPackageName().equals(settings.getPackage_name());
                startActivity(new Intent(SplashActivity.this, moved ? ImportantNotificationActivity.class : HomeActivity.class));
                finish();
            }
        });
    }
}
