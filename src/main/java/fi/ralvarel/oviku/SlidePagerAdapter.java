/*
 * Builds the pages of an install guide for a ViewPager, inflating one slide layout per position.
 * Each page takes its image, heading and description from parallel arrays by position. The page
 * count comes from the headings array, while certain fixed positions reveal extra sections. The
 * model spinner's choice is saved to shared preferences and can open an information dialog.
 */
package fi.ralvarel.oviku;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import oviku.smartlock.R;

public final class SlidePagerAdapter extends android.support.v4.view.PagerAdapter {

    /**
     * Indexed directly by page position, so getCount, which is the heading count, must not exceed
     * these twenty entries.
     */
    public int[] slideImages = {
            R.drawable.slide_1, R.drawable.slide_2, R.drawable.slide_3, R.drawable.slide_4, R.drawable.slide_5,
            R.drawable.slide_6, R.drawable.slide_7, R.drawable.slide_8, R.drawable.slide_9, R.drawable.slide_10,
            R.drawable.slide_11, R.drawable.slide_12, R.drawable.slide_13, R.drawable.slide_14, R.drawable.slide_15,
            R.drawable.slide_16, R.drawable.slide_17, R.drawable.slide_18, R.drawable.slide_19, R.drawable.slide_20
    };

    /**
     * Read when the adapter is constructed, so the App context must already be available then.
     */
    public String[] slideHeadings = App.getAppContext().getResources().getStringArray(R.array.slide_headings);

    /**
     * Must have at least as many entries as slideHeadings, since it is indexed by the same
     * position.
     */
    public String[] slideDescs = App.getAppContext().getResources().getStringArray(R.array.slide_descs);

    Context context;
    private LayoutInflater inflater;
    /**
     * The model chosen in the spinner, also kept in preferences under "lockModel".
     */
    String selectedModel;
    /**
     * Reassigned on every instantiateItem call, so it refers to the text field of the most
     * recently built page, not necessarily the one on screen.
     */
    EditText codeField;


    public SlidePagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public final int getCount() {
        return slideHeadings.length;
    }

    @Override
    public final boolean isViewFromObject(View view, Object o) {
        // The cast requires slide_layout's root to be a RelativeLayout; identity with the view
        // returned from instantiateItem decides the match.
        return view == ((RelativeLayout) o);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // The inflater is fetched again on every page build from the context given to the
        // constructor.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        view = inflater.inflate(R.layout.slide_layout, container, false);
        ImageView slideImageView = (ImageView) view.findViewById(R.id.slide_image);
        TextView slideHeading = (TextView) view.findViewById(R.id.slide_heading);
        TextView slideDescription = (TextView) view.findViewById(R.id.slide_desc);
        ImageView onBoardingImage = (ImageView)view.findViewById(R.id.imageViewFirstPage);
        RelativeLayout onBoarding = (RelativeLayout)view.findViewById(R.id.linearFirstPage);
        LinearLayout lastPageLayout=(LinearLayout)view.findViewById(R.id.linearLastpage);
        LinearLayout spinnerLayout=(LinearLayout)view.findViewById(R.id.spinnerLayout);
        Spinner modelSpinner=(Spinner)view.findViewById(R.id.spinner);
        codeField=(EditText)view.findViewById(R.id.editText);
        LinearLayout lookingLayout=(LinearLayout)view.findViewById(R.id.linear1);
        LinearLayout findingLayout=(LinearLayout)view.findViewById(R.id.linear2);
        // The listener is attached on every page, though the spinner section is visible only at
        // position 2.
        modelSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                        // A spinner also reports its initial selection once laid out, so the first
                        // item is saved even before the user picks anything.
                        selectedModel=parent.getItemAtPosition(position).toString();
                        SharedPreferences prefs=context.getSharedPreferences("installGuide", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor=prefs.edit();
                        editor.putString("lockModel",selectedModel);
                        // apply() writes the preference asynchronously.
                        editor.apply();
                        // An exact match with the entry at index 14 of the spinner items shows a
                        // text-only dialog. Otherwise, a model name containing the fixed substring
                        // shows a dialog with an image. Any other choice shows nothing.
                        String modelSelected=App.getAppContext().getResources().getStringArray(R.array.spinnerItems)[14];
                        if(selectedModel.equals(modelSelected)){
                            // Not cancelable, so only the OK button, whose handler does nothing
                            // beyond closing, dismisses it.
                            new android.support.v7.app.AlertDialog.Builder(context)
                                    .setTitle(App.getAppContext().getResources().getString(R.string.installguideAlertHeader))
                                    .setMessage(App.getAppContext().getResources().getString(R.string.installguideAlertmsg2))
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                        }
                        else if(selectedModel.contains("Abloy 41")) {
                            ImageView iv = new ImageView(context);
                            iv.setImageResource(R.drawable.alertpic);
                            android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(context)
                                    .setTitle(App.getAppContext().getResources().getString(R.string.installguideAlertHeader))
                                    .setMessage(App.getAppContext().getResources().getString(R.string.installguideAlertmsg))
                                    .setCancelable(false);

                            alertDialog.setView(iv);
                            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                            }

                    }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
        // Position must be below twenty here, or the image lookup goes out of bounds.
        slideImageView.setImageResource(slideImages[position]);
        slideHeading.setText(slideHeadings[position]);
        slideDescription.setText(slideDescs[position]);


        // On the slide at index 13, the array description is replaced by a string resource read
        // with getText, which keeps any styling in the text.
        if(position==13)
        slideDescription.setText(App.getAppContext().getResources().getText(R.string.dia15));

        // Each optional section is shown at one fixed position and set to GONE everywhere else:
        // the onboarding block at 0, the spinner at 2, the two layouts at 7 and the last-page
        // block at 19.
        if(position==0){
            onBoarding.setVisibility(View.VISIBLE);
            onBoardingImage.setImageResource(R.drawable.ovikunero);
        }
        else
            onBoarding.setVisibility(View.GONE);
        if(position==2)
            spinnerLayout.setVisibility(View.VISIBLE);
        else
            spinnerLayout.setVisibility(View.GONE);
        if(position==7){
            lookingLayout.setVisibility(View.VISIBLE);
            findingLayout.setVisibility(View.VISIBLE);
        }
        else{
            lookingLayout.setVisibility(View.GONE);
            findingLayout.setVisibility(View.GONE);
        }
        if(position==19)
            lastPageLayout.setVisibility(View.VISIBLE);
        else
            lastPageLayout.setVisibility(View.GONE);

        // The view must be added to the container and returned as the page key, because
        // isViewFromObject and destroyItem both work on that same object.
        container.addView(view);
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // Casts the page key back to RelativeLayout, which again requires the slide layout's root
        // to be one.
        container.removeView((RelativeLayout) object);
    }

}
