/*
 * Adds nothing to AppCompatActivity, so extending it behaves as extending AppCompatActivity.
 */
package com.peldaria.qummute.controller;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
