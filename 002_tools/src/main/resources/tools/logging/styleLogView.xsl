<?xml version="1.0" encoding="UTF-8"?>
<!-- The log viewer: the log choice, the records shown, and the paging buttons. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:param name="records" select="/.."/>
  <xsl:param name="httpParam" select="/.."/>
  <xsl:template match="/">
    <form class="logView" action="/tools/logging" method="get">
      <select name="log">
        <xsl:for-each select="/logs/log">
          <option value="{id}">
            <xsl:if test="id = document($httpParam)/hds/log"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
            <xsl:value-of select="id"/>
          </option>
        </xsl:for-each>
      </select>
      <input name="records" value="{document($httpParam)/hds/records}"/>
      <input type="hidden" name="offset" value="{document($httpParam)/hds/offset}"/>
      <input type="image" name="prev" src="/tools/pub/images/prev.png" alt="older"/>
      <input type="image" name="next" src="/tools/pub/images/next.png" alt="newer"/>
      <input type="image" name="end" src="/tools/pub/images/end.png" alt="newest"/>
      <table class="records">
        <xsl:for-each select="document($records)/records/record">
          <tr><td><xsl:value-of select="time"/></td><td><xsl:value-of select="level"/></td><td><xsl:value-of select="message"/></td></tr>
        </xsl:for-each>
      </table>
    </form>
  </xsl:template>
</xsl:stylesheet>
