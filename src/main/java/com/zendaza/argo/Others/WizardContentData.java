/*
 * Maps wizard icon and thumbnail names to their drawable resources through two enums, each
 * constant holding the resource id it was built with.
 */
package com.zendaza.argo.Others;

import com.zendaza.argo.R;

public class WizardContentData {

    public enum WizardContents {
        /**
         * like precedes the numbered entries, so wizardN has ordinal N here, while wizardThumbN in
         * ThumbContents has ordinal N-1.
         */
        like(R.drawable.wizard_like),
        wizard1(R.drawable.wizard_icon1),
        wizard2(R.drawable.wizard_icon2),
        wizard3(R.drawable.wizard_icon3),
        wizard4(R.drawable.wizard_icon4),
        wizard5(R.drawable.wizard_icon5),
        wizard6(R.drawable.wizard_icon6),
        wizard7(R.drawable.wizard_icon7),
        wizard8(R.drawable.wizard_icon8),
        ;

        private int id;

        WizardContents(int resId) {
            this.id = resId;
        }

        public int getDrawableId() {
            return id;
        }
    }

    public enum ThumbContents {
        wizardThumb1(R.drawable.wizard_icon_thumb1),
        wizardThumb2(R.drawable.wizard_icon_thumb2),
        wizardThumb3(R.drawable.wizard_icon_thumb3),
        wizardThumb4(R.drawable.wizard_icon_thumb4),
        wizardThumb5(R.drawable.wizard_icon_thumb5),
        wizardThumb6(R.drawable.wizard_icon_thumb6),
        wizardThumb7(R.drawable.wizard_icon_thumb7),
        wizardThumb8(R.drawable.wizard_icon_thumb8),

        ;

        private int id;

        ThumbContents(int resId) {
            this.id = resId;
        }

        public int getDrawableId() {
            return id;
        }

        /**
         * Returns the 1-based number of the thumbnail whose name equals s, from 1 for wizardThumb1
         * to 8 for wizardThumb8, and 0 when nothing matches. Matching is case-sensitive, so
         * "wizardThumb3" gives 3 but "WizardThumb3" gives 0. The constant it is called on plays no
         * part in the result. A null s throws NullPointerException.
         */
        public int getPosition(String s){
            int position = 0;
            if(s.equals(wizardThumb1.name())){
                position = 1;
            }else if(s.equals(wizardThumb2.name())){
                position = 2;
            }else if(s.equals(wizardThumb3.name())){
                position = 3;
            }else if(s.equals(wizardThumb4.name())){
                position = 4;
            }else if(s.equals(wizardThumb5.name())){
                position = 5;
            }else if(s.equals(wizardThumb6.name())){
                position = 6;
            }else if(s.equals(wizardThumb7.name())){
                position = 7;
            }else if(s.equals(wizardThumb8.name())){
                position = 8;
            }
            return position;
        }
    }
}
