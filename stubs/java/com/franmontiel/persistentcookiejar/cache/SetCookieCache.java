// Stand-in for PersistentCookieJar's SetCookieCache, which Maven Central does not serve. Http only
// constructs it.
package com.franmontiel.persistentcookiejar.cache;

public class SetCookieCache {
}
