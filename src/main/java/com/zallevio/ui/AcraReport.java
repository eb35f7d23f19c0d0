package com.zallevio.ui;

import android.app.Application;
import android.content.Intent;

import com.zallevio.services.CheetahService;

public class AcraReport extends Application {

	@Override
    public void onCreate() {
        super.onCreate();

        // Starts CheetahService every time the application process is created, before any activity
        // runs.
        Intent svcIntent = new Intent(this, CheetahService.class);
        startService(svcIntent);
      }
}
