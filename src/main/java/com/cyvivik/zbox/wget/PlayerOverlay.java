/*
 * Empty marker interface that VPlayer implements; it declares no methods.
 */
package com.cyvivik.zbox.wget;

interface PlayerOverlay {
}
