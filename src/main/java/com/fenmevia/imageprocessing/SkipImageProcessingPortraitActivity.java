package com.fenmevia.imageprocessing;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A capture screen InstructionActivity launches; this SDK declares it and gives it no code of its
 * own.
 */
public class SkipImageProcessingPortraitActivity extends AppCompatActivity {
}
