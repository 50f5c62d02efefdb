package com.eldano.merchant;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.Serializable;

/**
 * @brief This fragment shows a tutorial page made of an image, a text and an optional title.
 */
public class TutorialPageLayoutFragment extends SherlockFragment {
    /**
     * @brief This class holds the binding data for the layout.
     */
    static public class LayoutContent implements Serializable {
        // The image shown on the page.
        public int      imageDrawableId;

        // The localized image caption.
        public int      contentStringId;

        // The title of the step.
        public int      titleStringId;

        // The analytic label of the page.
        public String   analyticLabel;

        /**
         * Default constructors of the layout page fragment. 
         */
        public LayoutContent() {
            // -1 marks an id as unset.
            this.imageDrawableId = -1;
            this.contentStringId = -1;
            this.titleStringId = -1;
            this.analyticLabel = "undefined";
        }

        /**
         * This constructor sets the content of an instance layout page fragment. 
         * @param analyticLabel Label of the tutorial, no localized.
         * @param imageId Identifier of the image to show
         * @param descriptionId Identifier of the description
         */
        public LayoutContent(String analyticLabel, int imageId, int descriptionId) {
            this.analyticLabel = analyticLabel;
            this.imageDrawableId = imageId;
            this.contentStringId = descriptionId;
            // Without a title id the page shows an empty title.
            this.titleStringId = -1;
        }

        /**
         * This constructor sets the content of an instance layout page fragment. 
         * @param analyticLabel Label of the tutorial, no localized.
         * @param imageId Identifier of the image to show
         * @param descriptionId Identifier of the description
         * @param titleId The identifier of the title.
         */
        public LayoutContent(String analyticLabel, int imageId, int descriptionId, int titleId) {
            this.analyticLabel = analyticLabel;
            this.imageDrawableId = imageId;
            this.contentStringId = descriptionId;
            this.titleStringId = titleId;
        }
    }

    private View            mainLayout;

    private ImageView       tutorialImage;
    private TextView        tutorialText;
    private TextView        tutorialTitle;

    LayoutContent           content = null;

    // The tag of the content in the saved state.
    private static final String STATE_CONTENT = "content";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page that the pager restores, instead of asking getItem, gets its content back here.
        if (savedInstanceState != null)
            this.content = (LayoutContent) savedInstanceState.getSerializable(STATE_CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_CONTENT, this.content);
    }

    public void SetLayoutContent(LayoutContent layoutContent) {
        this.content = layoutContent;
        this.updateContent();
    }

    /**
     * This method inflates the layout with a layout and content suitable for 
     * the job.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mainLayout = inflater.inflate(R.layout.tutorial_page_layout_fragment, null);
        this.tutorialImage = (ImageView) mainLayout.findViewById(R.id.tutorial_image);
        this.tutorialText = (TextView) mainLayout.findViewById(R.id.tutorial_text);
        this.tutorialTitle = (TextView) mainLayout.findViewById(R.id.tutorial_title);

        this.updateContent();
        return this.mainLayout;
    }

    private void updateContent() {
        // Binding waits until both the content and the view exist. SetLayoutContent may therefore
        // come before or after onCreateView, and whichever runs second fills the page.
        if (this.content != null && this.mainLayout != null) {
            this.tutorialImage.setImageResource(this.content.imageDrawableId);
            // The string resource goes through Html.fromHtml, so it may hold simple markup.
            this.tutorialText.setText(Html.fromHtml(getString(this.content.contentStringId)));
            // Only the title treats -1 as absent; the image and content ids must name real
            // resources.
            if (this.content.titleStringId == -1)
                this.tutorialTitle.setText("");
            else this.tutorialTitle.setText(Html.fromHtml(getString(this.content.titleStringId)));
        }
    }
}
