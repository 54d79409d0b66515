<?xml version="1.0" encoding="utf-8"?>
<scpd xmlns="urn:schemas-upnp-org:service-1-0">
  <specVersion><major>1</major><minor>0</minor></specVersion>
  <actionList>
    <action>
      <name>Press</name>
      <argumentList>
        <argument><name>KeyCode</name><direction>in</direction><relatedStateVariable>A_ARG_TYPE_KeyCode</relatedStateVariable></argument>
      </argumentList>
    </action>
  </actionList>
  <serviceStateTable>
    <stateVariable sendEvents="no"><name>A_ARG_TYPE_KeyCode</name><dataType>string</dataType></stateVariable>
  </serviceStateTable>
</scpd>
