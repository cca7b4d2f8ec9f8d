package com.mirabex.tunekast3.activities;

/**
 * The audience-measurement opt-out page: content_url is the opt-out address the measurement
 * module gives, content_title heads it.
 */
public class NielsenSetupActivity extends WebContentActivity {
}
