/*
 * Shows as text the provider whose id arrives in the intent extra: "name v.version", a blank line,
 * then its description.
 */
package com.melsazo.android.apps.anybalance;

/** The provider's name, version and description. */
public class AboutProviderActivity extends TextScreenActivity {
	@Override
	CharSequence buildText() {
		Provider provider = new Provider(getIntent().getLongExtra("com.melsazo.anybalance.providerid", 0));
		return provider.name + " v." + provider.version + "\n\n" + provider.description;
	}
}
