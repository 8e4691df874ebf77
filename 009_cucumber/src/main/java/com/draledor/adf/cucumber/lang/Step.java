/*
 * Registers the Cucumber step definitions for ADF grid tests in the constructor, one lambda per
 * step phrase. Each lambda hands its captured groups, and the raw rows of any data table, to
 * helpers inherited from TestBase, splitting comma-separated key field lists first. The import
 * step records the keys it wrote per region path in the map behind keys, and the delete step
 * removes, verifies and clears those same entries, so a scenario must import before it deletes.
 * viewKeys is read and cleared in the same way by the view check.
 */
package com.draledor.adf.cucumber.lang;

import com.draledor.adf.cucumber.utils.Utils;
import com.draledor.adf.grid.utils.Util;

import cucumber.api.DataTable;

import java.util.Date;
import java.util.Set;

import org.junit.Assert;

/**
 * Standard Gemfire ADF step definitions.
 */
public class Step extends TestBase {
    /**
     * Each \"([^\"]*)\" group captures the text inside one pair of quotes and is passed to the
     * lambda in order; a trailing DataTable parameter receives the step's table.
     */
    public Step() {
        Given("^I import \"([^\"]*)\" by keyFields \"([^\"]*)\"$", (String fullPath, String keyFields, DataTable table) -> {
            // split keeps spaces, so "id, name" yields "id" and " name"; the key set returned by
            // importData is stored under fullPath so the delete step can later remove exactly
            // these entries.
            Set<String> keySet = importData(table.raw(), fullPath, keyFields.split(","));
            keys.get().put(fullPath, keySet);
        });
        // This step and "Rest set up" both call setUp, so either phrase initialises the client.
        And("^init client$", () -> {
            setUp();
        });
        And("^I need prepare paths by configPath \"([^\"]*)\"$", (String curationXmlPath) -> {
            callPreparePaths(curationXmlPath);
        });
        And("^I need prepare paths by configPath \"([^\"]*)\",command \"([^\"]*)\"$", (String curationXmlPath, String commandStr) -> {
            callPreparePaths(curationXmlPath, commandStr);
        });

        And("^I need clean paths by configPath \"([^\"]*)\"$", (String curationXmlPath) -> {
            clearPaths(curationXmlPath);
        });
        And("^I need clean paths by configPath \"([^\"]*)\",command \"([^\"]*)\"$", (String curationXmlPath, String commandStr) -> {
            clearPaths(curationXmlPath, commandStr);
        });
        And("^I build index on region \"([^\"]*)\"$", (String regionPath) -> {
            buildIndex(regionPath);
        });
        And("^I check region data \"([^\"]*)\" by keyFields \"([^\"]*)\"$", (String regionPath, String keyFields, DataTable table) -> {

            checkData(table.raw(), keyFields.split(","), regionPath);
        });

        // Same check as the step above, with the separator taken from the step text passed on as
        // the last argument.
        And("^I check region data \"([^\"]*)\" by keyFields \"([^\"]*)\" with seperator \"([^\"]*)\"$", (String regionPath, String keyFields, String seperator, DataTable table) -> {

            checkDataWithSeperator(table.raw(), keyFields.split(","), regionPath, seperator);
        });
        And("^I check region with no data \"([^\"]*)\" by keyFields \"([^\"]*)\"$", (String regionPath, String keyFields, DataTable table) -> {

            checkNoKeys(table.raw(), keyFields.split(","), regionPath);
        });

        // The captured digits arrive as a Long, so "wait 500 millisecond" passes 500 to
        // Util.sleep.
        And("wait (\\d+) millisecond", (Long n) -> {
            Util.sleep(Long.parseLong(n.toString()));
        });

        And("I wait \"([^\"]*)\" Async Queue complete", (String fullPath) -> {
            Utils.waitAQComplete(fullPath);
        });

        // Removal runs over every recorded region and key before any read-back, so the assertions
        // see the state after all deletes; each key must then read as null.
        And("^I delete the test data$", () -> {
            keys.get().forEach((regionPath, keySet) -> {
                keySet.forEach(key -> {
                    adfService.onPath(regionPath).remove(key);
                });

            });
            keys.get().forEach((regionPath, keySet) -> {
                keySet.forEach(key -> {
                    String value = adfService.onPath(regionPath).get(key);
                    Assert.assertNull(value);
                });

            });
            // Reached only when every assertion passed; a failing assertion throws and leaves the
            // recorded keys in place.
            keys.get().clear();
            System.out.println("finish delete test data:" + new Date());

        });
        // Removes nothing: it only asserts that every key recorded in viewKeys now reads as null,
        // then forgets them.
        And("^I check view cleared$", () -> {
            System.out.println("start check view data:" + new Date());
            viewKeys.get().forEach((regionPath, keySet) -> {
                keySet.forEach(key -> {
                    String value = adfService.onPath(regionPath).get(key);
                    Assert.assertNull(value);
                });

            });
            viewKeys.get().clear();
        });
        And("^I delete data from \"([^\"]*)\" by keyFields \"([^\"]*)\"$", (String regionPath, String keyFieldsStr, DataTable table) -> {

            removeData(table.raw(), regionPath, keyFieldsStr.split(","));
        });

        And("^I check data on region \"([^\"]*)\" by fields \"([^\"]*)\" using Fuzzy query$", (String regionPath, String keyFieldsStr, DataTable table) -> {

            checkDataByFuzzyQuery(table.raw(), regionPath, keyFieldsStr.split(","));
        });
        And("^I check data count on region \"([^\"]*)\" by fields \"([^\"]*)\" using Fuzzy query$", (String regionPath, String keyFieldsStr, DataTable table) -> {

            checkDataCountByFuzzyQuery(table.raw(), regionPath, keyFieldsStr.split(","));
        });
        And("^I delete data on region \"([^\"]*)\" by fields \"([^\"]*)\" using Fuzzy query$", (String regionPath, String keyFieldsStr, DataTable table) -> {
            deleteDataByFuzzyQuery(table.raw(), regionPath, keyFieldsStr.split(","));
        });
        // This step and the next call checkDataByDynamicField with the same arguments and differ
        // only in the final flag: true for the plain check, false for the "with no data" phrase.
        And("^I check region \"([^\"]*)\" by keyFields \"([^\"]*)\",field \"([^\"]*)\" from \"([^\"]*)\"$", (String regionPath, String keyFields, String dynamicKeyField, String cacheKey, DataTable table) -> {
            checkDataByDynamicField(table.raw(), keyFields.split(","), regionPath, dynamicKeyField, cacheKey, true);
        });
        And("^I check region with no data \"([^\"]*)\" by keyFields \"([^\"]*)\",field \"([^\"]*)\" from \"([^\"]*)\"$", (String regionPath, String keyFields, String dynamicKeyField, String cacheKey, DataTable table) -> {
            checkDataByDynamicField(table.raw(), keyFields.split(","), regionPath, dynamicKeyField, cacheKey, false);
        });

        And("^I call curation driver by configPath \"([^\"]*)\",drlPath \"([^\"]*)\"$", (String curationXmlPath, String drlPath) -> {
            callCurationDriver(curationXmlPath, drlPath);
        });
        And("^I call curation driver by configPath \"([^\"]*)\",drlPath \"([^\"]*)\",command \"([^\"]*)\"$", (String curationXmlPath, String drlPath, String commandStr) -> {
            callCurationDriver(curationXmlPath, drlPath, commandStr);
        });
        And("^I call curation driver with condition by configPath \"([^\"]*)\",drlPath \"([^\"]*)\"$", (String curationXmlPath, String drlPath) -> {
            callCurationDriverWithCF(curationXmlPath, drlPath);
        });
        And("^I call aggregate curation driver by configPath \"([^\"]*)\"", (String curationXmlPath) -> {
            callAggrCurationDriver(curationXmlPath);
        });
        // This phrase calls the same helper, with the same arguments, as the "call curation driver
        // with condition" step.
        And("^I call computing engine with condition by configPath \"([^\"]*)\",drlPath \"([^\"]*)\"$", (String curationXmlPath, String drlPath) -> {
            callCurationDriverWithCF(curationXmlPath, drlPath);
        });

        And("^I write fail data \"([^\"]*)\" by keyFields \"([^\"]*)\"$", (String regionPath, String keyFields) -> {
            writeFailData(regionPath, keyFields.split(","));
        });

        Given("^Rest set up$", () -> {
            setUp();
        });
        Then("I execute compareToolsTest main", (DataTable table) -> {
            executeOperation(table.raw());
        });
        // The correct-result and error-result steps run the same file comparison; each fails the
        // scenario when checkFileresult returns false.
        Then("^I check correct result data \"([^\"]*)\"$", (String filePath, DataTable table) -> {
            Assert.assertTrue(checkFileresult(table.raw(), filePath));
        });
        And("^I check error result data \"([^\"]*)\"$", (String filePath, DataTable table) -> {
            Assert.assertTrue(checkFileresult(table.raw(), filePath));
        });
    }


}
