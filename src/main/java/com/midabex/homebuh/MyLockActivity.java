/*
 * The lock screen type named for the lollipin LockManager; the screen itself is PinActivity.
 */
package com.midabex.homebuh;

public class MyLockActivity extends PinActivity 
{
}
