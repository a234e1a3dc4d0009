/*
 * Builds an about dialog on BaseDlg: the constructor loads the app record for Constants.AppId
 * through MyApplication.dbRevierInfo and fills the layout from it. Empty name and description rows
 * are removed from the layout. The version row joins versionName and versionCode. Three header
 * views work as collapsible sections: a click toggles their content rows between GONE and VISIBLE
 * and swaps the arrow drawable, and opening the imprint or terms section also scrolls down. The
 * underlined link rows open fixed web pages, and a long press on the device id row offers to email
 * that id.
 */
package de.zalrera.kartenwerft.dlg;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.database.revierinfo.AppTbl;
import de.zalrera.kartenwerft.utils.Constants;

public class AboutKartenwerftDlg extends BaseDlg implements View.OnClickListener, View.OnLongClickListener {
    AppTbl app;
    /**
     * Declared here, this field hides BaseDlg's MainActivity-typed parent, so code in this class
     * uses this Context for package info and for starting activities.
     */
    Context parent;
    TextView faqTextView;
    TextView onlineHandbuchHeaderView;
    TextView impressumHeaderView;
    TextView impressumTextView;
    TextView navgoTextView;
    TextView navproTextView;
    TextView kartenLegendeView;
    TextView agbHeaderTextView;
    TextView agbTextView;
    TextView deviceIdTextView;
    ScrollView scrollView;
    int start = 0;

    public AboutKartenwerftDlg(Context context) {
        super(context, R.layout.dlg_aboutkartenwerft);
        parent = context;
        // closeButton is looked up by BaseDlg's constructor, so it is already set when the
        // listener is attached here.
        closeButton.setOnClickListener(this);
        setTitle(R.string.AppTitle);

        //load app data
        app = MyApplication.dbRevierInfo.getApp(Constants.AppId);
        // app can be null; initControls checks it before reading each field.
        initControls(app);
    }

    private void initControls(final AppTbl app) {
        //scrollview
        scrollView = findViewById(R.id.scrollview);

        // companyname
        TextView tv = findViewById(R.id.CompanyNameText);
        // The row is hidden only when the record or the field is null or empty; otherwise it shows
        // the stored name.
        if (app != null && app.Name != null && app.Name.length() != 0) {
            tv.setText(app.Name);
        } else {
            tv.setVisibility(View.GONE);
        }

        // companyDescription
        tv = findViewById(R.id.CompanyDescription);
        if (app != null && app.Description != null && app.Description.length() != 0) {
            tv.setText(app.Description);
        } else {
            tv.setVisibility(View.GONE);
        }


        TextView versionTextView = findViewById(R.id.Version);

        // getPackageInfo throws NameNotFoundException if the package is not found; the version row
        // then keeps the text from the layout.
        try {
            String versionName = parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0).versionName;
            int versionNumber = parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0).versionCode;
            versionTextView = findViewById(R.id.Version);
            if (versionName != null) {
                // For example versionName "2.4" and versionCode 57 show as "2.4.57".
                versionTextView.setText(versionName + "." + String.valueOf(versionNumber));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // onlineHandBuch
        faqTextView = findViewById(R.id.faq);
        faqTextView.setOnClickListener(this);
        //Hier wird der FAQ-Text einfach unterstrichen
        SpannableString content = new SpannableString("FAQ");
        // The span runs from 0 to the full length, so the whole word is underlined and reads as a
        // link; the same pattern repeats for each link row below.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        faqTextView.setText(content);

        navgoTextView = findViewById(R.id.navgo);
        SpannableString navgoText = new SpannableString("NavGo");
        navgoText.setSpan(new UnderlineSpan(), 0, navgoText.length(), 0);
        navgoTextView.setText(navgoText);
        navgoTextView.setOnClickListener(this);

        navproTextView = findViewById(R.id.navpro);
        SpannableString navproText = new SpannableString("NavPro");
        navproText.setSpan(new UnderlineSpan(), 0, navproText.length(), 0);
        navproTextView.setText(navproText);
        navproTextView.setOnClickListener(this);


        kartenLegendeView = findViewById(R.id.kartenLegende);
        kartenLegendeView.setOnClickListener(this);
        SpannableString kartenLegendeText = new SpannableString("Kartenlegende");
        kartenLegendeText.setSpan(new UnderlineSpan(), 0, kartenLegendeText.length(), 0);
        kartenLegendeView.setText(kartenLegendeText);

        // This header shows and hides the four link rows together; onClick takes the FAQ row's
        // visibility as the state for all four.
        onlineHandbuchHeaderView = findViewById(R.id.onlineHandbuchHeader);
        onlineHandbuchHeaderView.setOnClickListener(this);


        // DeviceId
        deviceIdTextView = findViewById(R.id.DeviceId);
        // If UID_STRING is null the row keeps its layout text, but the long-press listener is
        // still attached.
        if (Constants.UID_STRING != null) {
            deviceIdTextView.setText(Constants.UID_STRING);
        }
        deviceIdTextView.setOnLongClickListener(this);

        // impressum
        impressumTextView = findViewById(R.id.ImpressumText);

        // Unlike name and description, an empty imprint does not hide anything; the row's
        // visibility is set only by its header toggle.
        if (app != null && app.Imprint != null && app.Imprint.length() > 0) {
            impressumTextView.setText(app.Imprint);
        }

        impressumHeaderView = findViewById(R.id.ImpressumHeader);
        impressumHeaderView.setOnClickListener(this);

        // agb
        agbTextView = findViewById(R.id.AgbText);

        if (app != null && app.Constitution != null && app.Constitution.length() > 0) {
            agbTextView.setText(app.Constitution);
        }
        agbHeaderTextView = findViewById(R.id.AgbHeader);
        agbHeaderTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the stored fields, so each click goes to at most
        // one branch.
        if (v == closeButton)
            dismiss();
        else if (v == onlineHandbuchHeaderView) {
            // The four rows are always switched together, so the FAQ row's visibility also stands
            // for the other three.
            if (faqTextView.getVisibility() == View.GONE) {
                this.onlineHandbuchHeaderView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_listview_down, 0);
                faqTextView.setVisibility(View.VISIBLE);
                navgoTextView.setVisibility(View.VISIBLE);
                navproTextView.setVisibility(View.VISIBLE);
                kartenLegendeView.setVisibility(View.VISIBLE);
            } else {
                this.onlineHandbuchHeaderView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_listview_right, 0);
                faqTextView.setVisibility(View.GONE);
                navgoTextView.setVisibility(View.GONE);
                navproTextView.setVisibility(View.GONE);
                kartenLegendeView.setVisibility(View.GONE);
            }
        } else if (v == impressumHeaderView) {
            if (impressumTextView.getVisibility() == View.GONE) {
                this.impressumHeaderView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_listview_down, 0);
                impressumTextView.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the layout pass caused by showing the
                // text, when the new content is inside the scroll range; with a viewport 800 px
                // high it scrolls 400 px down.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollBy(0, scrollView.getHeight() / 2);
                    }
                });
            } else {
                this.impressumHeaderView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_listview_right, 0);
                impressumTextView.setVisibility(View.GONE);
            }
        } else if (v == agbHeaderTextView) {
            if (agbTextView.getVisibility() == View.GONE) {
                this.agbHeaderTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_listview_down, 0);
                agbTextView.setVisibility(View.VISIBLE);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollBy(0, scrollView.getHeight() / 2);
                    }
                });
            } else {
                this.agbHeaderTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_listview_right, 0);
                agbTextView.setVisibility(View.GONE);
            }
        } else if (v == faqTextView) {
            // parent is the same context BaseDlg casts to MainActivity, so an Activity starts the
            // browser intent and no new-task flag is added.
            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.chartmaker.example/digital-app/faq/"));
            parent.startActivity(browserIntent);
        } else if (v == navproTextView) {
            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.chartmaker.example/digital-app/navpro/"));
            parent.startActivity(browserIntent);
        } else if (v == navgoTextView) {
            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.chartmaker.example/digital-app/navgo/"));
            parent.startActivity(browserIntent);
        } else if (v == kartenLegendeView) {
            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.chartmaker.example/digital-app/kartenlegende/"));
            parent.startActivity(browserIntent);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == deviceIdTextView) {
            // Nothing is sent when the id is null or empty; otherwise the id goes as the mail body
            // with a fixed recipient and subject, and a chooser lets the user pick the app.
            if (Constants.UID_STRING != null && Constants.UID_STRING.length() != 0) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("plain/text");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@chartmaker.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Technical Info");
                i.putExtra(Intent.EXTRA_TEXT, Constants.UID_STRING);
                parent.startActivity(Intent.createChooser(i, "Send your email in:"));
            }
        }

        // True is returned in every case, so every long press on a view registered here is
        // consumed; only the device id row registers.
        return true;
    }

}
