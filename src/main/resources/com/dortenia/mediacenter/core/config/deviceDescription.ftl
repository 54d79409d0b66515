<?xml version="1.0" encoding="utf-8"?>
<root xmlns="urn:schemas-upnp-org:device-1-0" xmlns:dlna="urn:schemas-dlna-org:device-1-0">
  <specVersion><major>1</major><minor>0</minor></specVersion>
  <device>
    <deviceType>${deviceType}</deviceType>
    <friendlyName>${friendlyName}</friendlyName>
    <manufacturer>Dortenia</manufacturer>
    <modelName>Media Center</modelName>
    <UDN>${udn}</UDN>
    <dlna:X_DLNADOC>${dlnaDoc}</dlna:X_DLNADOC>
    <serviceList>
<#list services as service>
      <service>
        <serviceType>${service.type}</serviceType>
        <serviceId>urn:upnp-org:serviceId:${service.name}</serviceId>
        <SCPDURL>/${service.name}/scpd.xml</SCPDURL>
        <controlURL>/${service.name}/control</controlURL>
        <eventSubURL>/${service.name}/event</eventSubURL>
      </service>
</#list>
    </serviceList>
  </device>
</root>
