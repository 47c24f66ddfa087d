/*
 * Callback that ResourceDocker invokes from onPostExecute once its background data copy ends;
 * LaunchActivity implements it.
 */
package com.talverix.rinpoche;

interface ResourceDockerCompletionNotifier {
    void onResourceDockerCompleted();
}
