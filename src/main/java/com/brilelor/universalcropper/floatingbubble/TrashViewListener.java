/*
 * Declares package-private callbacks for updating the trash icon and for the start and end of
 * trash animations, each given a duration.
 */
package com.brilelor.universalcropper.floatingbubble;

interface TrashViewListener {
    void onUpdateActionTrashIcon();
    void onTrashAnimationStarted(int trashViewAnimationDuration);
    void onTrashAnimationEnd(int trashViewAnimationDuration);
}
