package com.callalix.mcc.Models;

/**
 * Only stored to and read from preferences as JSON; no caller reads a member.
 */
public class UserProfile {
}
