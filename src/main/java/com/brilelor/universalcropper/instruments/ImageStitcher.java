package com.brilelor.universalcropper.instruments;

/**
 * Declares no fields or methods, so it carries no behaviour.
 */
public class ImageStitcher {

}
