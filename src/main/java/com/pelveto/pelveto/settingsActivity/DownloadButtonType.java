/*
 * Lists the states that a dictionary row's download button can be in.
 */
package com.pelveto.pelveto.settingsActivity;

enum DownloadButtonType { Download, Installed, Trash, Loading, Installing, Update, Undefined }
