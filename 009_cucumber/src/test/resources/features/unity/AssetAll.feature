@ADF-16
Feature: Assets with the city of their site
  The curation unity/assetAll.xml (rules unity/UnityAssetAll.drl) joins each asset of /unity/asset
  to its site in /unity/site and writes one row per asset to the view /unity/assetAll.

  Scenario: an asset takes the city of its site
    Given init client
    And I import "/unity/site" by keyFields "id"
      | id | city  |
      | S1 | Lyon  |
      | S2 | Paris |
    And I import "/unity/asset" by keyFields "id"
      | id | name    | siteId | qty | shipDate   |
      | A1 | asset 1 | S1     | 4   | 01/10/2013 |
      | A2 | asset 2 | S2     | 7   | 02/10/2013 |
    And I wait "/unity/asset" Async Queue complete
    And I call curation driver by configPath "unity/assetAll.xml",drlPath "unity/UnityAssetAll.drl"
    Then I check region data "/unity/assetAll" by keyFields "id"
      | id | name    | qty | city  |
      | A1 | asset 1 | 4   | Lyon  |
      | A2 | asset 2 | 7   | Paris |
    And I delete the test data
    And I delete data from "/unity/assetAll" by keyFields "id"
      | id |
      | A1 |
      | A2 |
    And I check region with no data "/unity/assetAll" by keyFields "id"
      | id |
      | A1 |
      | A2 |
    And I check region with no data "/unity/assetAll" by keyFields "id",field "id" from "/unity/asset"
      | id |
      | A1 |
    And I check view cleared
