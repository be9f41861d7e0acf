/*
 * Adds nothing of its own; all behavior comes from UnityPlayerNativeActivity.
 */
package com.pelverix.lingdong;

public class UnityPlayerActivity extends UnityPlayerNativeActivity
{
}
