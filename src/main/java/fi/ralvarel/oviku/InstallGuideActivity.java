package fi.ralvarel.oviku;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import oviku.smartlock.R;

/**
 * Pages through the installation guide of SlidePagerAdapter. Leaving it from the last page
 * returns result code 10, which continues with adding a lock.
 */
public final class InstallGuideActivity extends AppCompatActivity {
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_guide);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new SlidePagerAdapter(this));
    }

    @Override
    public void onBackPressed() {
        if (pager.getCurrentItem() == pager.getAdapter().getCount() - 1) {
            setResult(10);
            finish();
            return;
        }
        super.onBackPressed();
    }
}
