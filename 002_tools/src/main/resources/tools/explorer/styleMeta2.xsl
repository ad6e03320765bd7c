<?xml version="1.0" encoding="UTF-8"?>
<!-- The old explorer's detail panel: the meta and each part the accessor passes in. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:param name="resourceSpaceHash"/>
  <xsl:param name="parentHash"/>
  <xsl:param name="deployed" select="/.."/>
  <xsl:param name="hrd" select="/.."/>
  <xsl:param name="javadoc" select="/.."/>
  <xsl:param name="proto" select="/.."/>
  <xsl:param name="statePlugin" select="/.."/>
  <xsl:param name="refs" select="/.."/>
  <xsl:template match="/meta">
    <div class="detailPanel" resourceSpace="{$resourceSpaceHash}">
      <h2><xsl:value-of select="name"/></h2>
      <p class="desc"><xsl:value-of select="desc"/></p>
      <table class="fields">
        <xsl:for-each select="*[not(self::name or self::desc)]">
          <tr><th><xsl:value-of select="local-name()"/></th><td><xsl:value-of select="."/></td></tr>
        </xsl:for-each>
      </table>
      <xsl:if test="string($parentHash)">
        <p class="parent"><a href="/tools/explorer/detail?hash={$parentHash}">parent: <xsl:value-of select="document($deployed)//*[hash=$parentHash]/name"/></a></p>
      </xsl:if>
      <xsl:if test="$hrd"><div class="hrd"><xsl:choose><xsl:when test="starts-with($hrd, 'arg:')"><xsl:copy-of select="document($hrd)"/></xsl:when><xsl:otherwise><xsl:value-of select="$hrd"/></xsl:otherwise></xsl:choose></div></xsl:if>
      <xsl:if test="$javadoc"><div class="javadoc"><xsl:copy-of select="document($javadoc)//body/node()"/></div></xsl:if>
      <xsl:for-each select="document($proto)/proto">
        <div class="proto">
          <xsl:if test="name"><p>prototype: <a href="/tools/explorer/detail?hash={hash}"><xsl:value-of select="name"/></a></p></xsl:if>
          <xsl:for-each select="mod">
            <h3><a href="/tools/explorer/detail?hash={hash}"><xsl:value-of select="name"/></a></h3>
            <ul><xsl:for-each select="inst"><li><a href="/tools/explorer/detail?hash={hash}"><xsl:value-of select="toString"/></a></li></xsl:for-each></ul>
          </xsl:for-each>
        </div>
      </xsl:for-each>
      <xsl:if test="$statePlugin"><div class="statePlugin"><xsl:copy-of select="document($statePlugin)"/></div></xsl:if>
      <xsl:for-each select="document($refs)/refs">
        <ul class="refs">
          <xsl:for-each select="ref">
            <li><a href="/tools/explorer/detail?hash={epHash}"><xsl:value-of select="ep"/></a> in <a href="/tools/explorer/detail?hash={spHash}"><xsl:value-of select="sp"/></a></li>
          </xsl:for-each>
        </ul>
      </xsl:for-each>
    </div>
  </xsl:template>
</xsl:stylesheet>
