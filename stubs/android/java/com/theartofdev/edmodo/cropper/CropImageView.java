// Stand-in for the image cropper (com.theartofdev.edmodo.cropper.CropImageView): the library
// (com.theartofdev.edmodo:android-image-cropper) is not served. The app only names its Guidelines option.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    public enum Guidelines {
        ON_TOUCH
    }
}
