/*
 * Runs one paged LDAP search for each entry of the configuration's extendedUserMapping list and
 * merges the hits into one map of users keyed by normalized email address. Each entry supplies a
 * display name built from a template, its primary email, and up to three mobile numbers, phone
 * numbers and extra emails. An entry found by several tag mappings gathers the tags of each. Pages
 * are chained by feeding the cookie of each response control into the next request, until the
 * server sends no control or an empty cookie. With isEDirectory set, errors in a page are logged
 * rather than thrown.
 */
package com.renretor.ldapimport

import org.apache.directory.api.ldap.codec.controls.search.pagedSearch.PagedResultsDecorator
import org.apache.directory.api.ldap.codec.osgi.DefaultLdapCodecService
import org.apache.directory.api.ldap.model.cursor.CursorLdapReferralException
import org.apache.directory.api.ldap.model.cursor.EntryCursor
import org.apache.directory.api.ldap.model.entry.Attribute
import org.apache.directory.api.ldap.model.message.ResultCodeEnum
import org.apache.directory.api.ldap.model.message.SearchRequestImpl
import org.apache.directory.api.ldap.model.message.SearchScope
import org.apache.directory.api.ldap.model.message.controls.PagedResults
import org.apache.directory.api.ldap.model.name.Dn
import org.apache.directory.ldap.client.api.EntryCursorImpl
import org.apache.directory.ldap.client.api.LdapNetworkConnection
import org.apache.log4j.Logger
import org.apache.log4j.Priority

import java.util.regex.Pattern

class LDAPMatchFinder {

    private static final Logger log = Logger.getLogger(LDAPMatchFinder.name)

    /**
     * Returns a map from lowercased email to a map holding name, matchedTags, mobileNumbers,
     * phoneNumbers and emails. The connection is used as given and is not closed here.
     */
    public static def findMatchedUsers(LdapNetworkConnection connection, ConfigObject configuration) {
        ConfigObject userMapping = configuration.userMapping as ConfigObject
        def matchedUsers = [:]
        def tagMappings = configuration.extendedUserMapping as List
        // Each return inside this closure ends only the current tag mapping's search and moves on
        // to the next mapping, not the whole method.
        tagMappings.each { Map tagMapping ->
            def filterString = ''
            // Example: baseFilter (objectClass=user) with filter (dept=IT) gives
            // (&(objectClass=user)(dept=IT)), and either one alone is used as it is.
            if (userMapping.baseFilter && tagMapping.filter) {
                filterString = """(&${userMapping.baseFilter}${tagMapping.filter})"""
            } else if (userMapping.baseFilter) {
                filterString = userMapping.baseFilter
            } else if (tagMapping.filter) {
                filterString = tagMapping.filter
            } else {
                log.warn("No provided search path, skipping")
                return
            }

            if (log.isEnabledFor(Priority.DEBUG)) {
                log.debug("Filtering with ${filterString}")
            }
            // One control object serves every page of this mapping, and after each page it is
            // replaced by the decoded response control that carries the cookie.
            PagedResultsDecorator pagedSearchControl = new PagedResultsDecorator(new DefaultLdapCodecService())
            pagedSearchControl.size = userMapping.pagingSize
            while (true) {
                EntryCursor cursor = null
                try {
                    def searchRequest = new SearchRequestImpl()
                    searchRequest.setBase(new Dn(userMapping.baseDn as String))
                    searchRequest.setFilter(filterString)
                    // When subtree is false, only the direct children of baseDn are searched.
                    searchRequest.setScope(userMapping.subtree ? SearchScope.SUBTREE : SearchScope.ONELEVEL)
                    searchRequest.addControl(pagedSearchControl)
                    cursor = new EntryCursorImpl(connection.search(searchRequest))

                    while (cursor.next()) {
                        try {
                            def entry = cursor.get()

                            def userNameFormat = userMapping.userNameFormat as String
                            // Each {attr} placeholder is replaced by the first value of that
                            // attribute, or removed when the attribute is absent. Example: the
                            // format "{givenName} {sn}" with givenName Ada and no sn gives "Ada ".
                            def realName = (userNameFormat =~ /\{[a-zA-Z]*\}/)
                                    .collect { String match ->
                                        def attribute = match.replaceAll("[{|}]", "")
                                        [match, entry?.get(attribute)?.get()?.string]
                                    }.inject(userNameFormat) { String result, value ->
                                result.replaceAll(Pattern.quote(value[0]), (value[1] ?: ''))
                            }
                            // The trimmed, lowercased first value becomes the map key, so
                            // addresses that differ only in case or surrounding spaces merge into
                            // one user.
                            def email = entry?.get(userMapping.emailAttribute as String)?.get()?.string?.trim()?.toLowerCase()
                            // Mobile Numbers
                            def mobileAttributes = userMapping.mobileAttributes as List
                            // Values of every listed attribute are gathered in attribute order
                            // with nulls dropped, the Set removes duplicates, and take(3) keeps at
                            // most three.
                            def mobileNumbers = mobileAttributes.inject([]) {
                                List allNumbers, String attributeName ->
                                    Attribute attribute = entry?.get(attributeName)
                                    if (attribute) {
                                        def entryNumbers = (0..attribute.size() - 1).collect {
                                            attribute[it]?.string
                                        }.grep { it != null }
                                        allNumbers.addAll(entryNumbers)
                                    }
                                    allNumbers
                            } as Set
                            mobileNumbers = mobileNumbers.take(3)

                            // Phone Call Numbers
                            def phoneCallAttributes = userMapping.phoneCallAttributes as List
                            // Gathered the same way as mobile numbers: nulls dropped, duplicates
                            // removed, at most three kept.
                            def phoneNumbers = phoneCallAttributes.inject([]) {
                                List allNumbers, String attributeName ->
                                    Attribute attribute = entry?.get(attributeName)
                                    if (attribute) {
                                        def entryNumbers = (0..attribute.size() - 1).collect {
                                            attribute[it]?.string
                                        }.grep { it != null }
                                        allNumbers.addAll(entryNumbers)
                                    }
                                    allNumbers
                            } as Set
                            phoneNumbers = phoneNumbers.take(3)

                            // Emails
                            def emailAttributes = userMapping.emailAttributes as List
                            // Unlike the number lists, this one drops blank strings as well.
                            def emails = emailAttributes.inject([]) {
                                List allEmails, String attributeName ->
                                    Attribute attribute = entry?.get(attributeName)
                                    if (attribute) {
                                        def entryEmails = (0..attribute.size() - 1).collect {
                                            attribute[it]?.string
                                        }.grep { !it?.trim()?.isEmpty() }
                                        allEmails.addAll(entryEmails)
                                    }
                                    allEmails
                            } as Set
                            emails = emails.take(3)

                            // An entry lacking either value is skipped. A format with literal text
                            // gives a non-empty name even when every placeholder comes out empty.
                            if (realName && email) {
                                if (log.isEnabledFor(Priority.DEBUG)) {
                                    log.debug("Found user with name: ${realName} and email: ${email} and mobile numbers: ${mobileNumbers} and phone numbers: ${phoneNumbers} and emails: ${emails}")
                                }
                                // A user matched again by a later tag mapping keeps the name and
                                // numbers from its first match and only gains the new tags.
                                if (matchedUsers.containsKey(email)) {
                                    matchedUsers[email].matchedTags.addAll(tagMapping.tags)
                                } else {
                                    matchedUsers[email] = [
                                            name        : realName,
                                            matchedTags : tagMapping.tags as Set,
                                            mobileNumbers: mobileNumbers,
                                            phoneNumbers: phoneNumbers,
                                            emails: emails
                                    ]
                                }
                            } else {
                                if (log.isEnabledFor(Priority.INFO)) {
                                    log.info("Skipping ${entry} as no email or real name found")
                                }
                            }

                        } catch (CursorLdapReferralException e) {
                            // we will skip referrals
                            if (log.isEnabledFor(Priority.DEBUG)) {
                                log.debug("Skipping ldap referral ${e.referralInfo}")
                            }
                        }
                    }
                    // The done response is read only after the cursor is exhausted, and its
                    // paged-results control tells whether more pages remain.
                    def result = cursor.searchResultDone    // OK, we're done!  The result we get on this is the control!
                    def pagingControl = result.getControl(PagedResults.OID) as PagedResultsDecorator
                    // No control in the response means the server did not page, so this one
                    // response held all the results.
                    if (!pagingControl) {
                        log.info("Successfully finished search")
                        return
                    }
                    // Decoding copies the server's cookie and size into the control that the next
                    // request will send.
                    pagedSearchControl = pagedSearchControl.decode(pagingControl.value) as PagedResultsDecorator
                    if (result.ldapResult.resultCode == ResultCodeEnum.UNWILLING_TO_PERFORM) {
                        log.info("Successfully finished search")
                        return
                    }
                } catch (Exception e) {
                    // With isEDirectory set, a failed page is logged and the loop carries on to
                    // the cookie check. Otherwise the exception leaves the whole method.
                    if (configuration.isEDirectory) {
                        log.debug(
                                "Processing results failed",
                                e
                        )
                    } else {
                        throw e
                    }
                } finally {
                    // Closing in finally releases the cursor whether the page ended normally, by
                    // return or by exception.
                    if (cursor != null)
                        cursor.close()
                }

                if (configuration.isEDirectory) {
                    try {
                        // The size in a response is the server's estimate of the whole result
                        // set, which a server may fill in, so it is only checked and logged in
                        // eDirectory mode.
                        assert 0 == pagedSearchControl.size
                    } catch (Throwable t) {
                        log.debug(
                                "Failed to consume all results",
                                t
                        )
                    }
                }
                byte[] cookie = pagedSearchControl.cookie
                // Under the paged-results control standard, an empty or absent cookie marks the
                // last page.
                if (!cookie || (cookie.length == 0)) {
                    log.info("Successfully finished search")
                    return
                } else {
                    if (log.isEnabledFor(Priority.INFO)) {
                        log.info("Matched ${matchedUsers.size()} entries so far")
                    }
                }
                // Before the next page is requested, this restores the page size that decode
                // overwrote with the server's value.
                pagedSearchControl.size = userMapping.pagingSize
            }
        }

        if (log.isEnabledFor(Priority.DEBUG)) {
            log.debug("Found matched users: ${matchedUsers}")
        }

        // The map holds users from all tag mappings, each appearing once under its email key.
        matchedUsers
    }
}
