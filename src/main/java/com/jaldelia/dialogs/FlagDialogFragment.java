/*
 * Builds a custom-themed dialog that lets the user flag a post through one of four report codes or
 * block its author, then closes. The post travels in the arguments as a Parcelable. onCreateDialog
 * reads it back and casts the current activity to HomeActivity, and every choice calls reportPost
 * or blockPostAuthor on that activity before dismissing.
 */
package com.jaldelia.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaldelia.activities.HomeActivity;
import com.jaldelia.pojos.Post;
import com.social.masq.R;

public class FlagDialogFragment extends DialogFragment {
	/**
	 * Set in onCreateDialog from the arguments and the current activity, so a dialog restored
	 * after a rotation acts on the new activity.
	 */
	HomeActivity act;
	Post post;

	/**
	 * Only the post goes into the arguments; the activity is taken from getActivity() when the
	 * dialog is built, not from this parameter.
	 */
	public static FlagDialogFragment newInstance(Post _post,HomeActivity activity) {
		FlagDialogFragment frag = new FlagDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("post", _post);
		frag.setArguments(args);

	        return frag;
	    }

	 @Override
	 public Dialog onCreateDialog(Bundle savedInstanceState) {
	    
		 // A host that isn't a HomeActivity throws ClassCastException here.
		 act = (HomeActivity) getActivity();
		 post = getArguments().getParcelable("post");
		 // Builds its own Dialog with the custom theme and layout instead of the base class
		 // dialog, so no onCreateView is involved.
		 final Dialog dialogFlag = new Dialog(getActivity(), R.style.CustomDialogTheme);

         dialogFlag.setContentView(R.layout.flagdialogg);
         dialogFlag.setTitle("");
         LinearLayout rl  = (LinearLayout)dialogFlag.findViewById(R.id.rl);
         ImageView image = (ImageView)dialogFlag.findViewById(R.id.imageView1);
         Button notinterestingButton = (Button)dialogFlag.findViewById(R.id.button1);
         Button spamButton = (Button)dialogFlag.findViewById(R.id.button2);
         Button inappropriateButton = (Button)dialogFlag.findViewById(R.id.button3);
         Button violentButton = (Button)dialogFlag.findViewById(R.id.button4);
         Button block = (Button)dialogFlag.findViewById(R.id.button5);
         
         // Both the image and the rl container only dismiss, without reporting anything.
         image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogFlag.dismiss();
				
			}
		});
         rl.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				dialogFlag.dismiss();
 				
 			}
 		});
         block.setOnClickListener(new View.OnClickListener() {
        	 
        	 @Override
        	 public void onClick(View v) {
        		 // Blocking the author uses the same post object and closes the dialog afterwards.
        		 act.blockPostAuthor(post);
        		 dialogFlag.dismiss();

        	 }
         });
         
         
         notinterestingButton.setOnClickListener(
             new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	
            	// Each report button passes its own code, 0 through 3, to reportPost along with
            	// the same post.
            	act.reportPost(0, post);
            	dialogFlag.dismiss();
               
            }
        });
         
         
         spamButton.setOnClickListener(
                 new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                	act.reportPost(1, post);
                    dialogFlag.dismiss();
                    
                }
            });
         
         
         inappropriateButton.setOnClickListener(
                 new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                	act.reportPost(2, post);
                    dialogFlag.dismiss();
                    
                }
            });
         
         
         violentButton.setOnClickListener(
                 new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                	act.reportPost(3, post);
                    dialogFlag.dismiss();
                    
                }
            });
	        
	        return dialogFlag;
	       
	    }
}
