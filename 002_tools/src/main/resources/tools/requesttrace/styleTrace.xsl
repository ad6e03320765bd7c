<?xml version="1.0" encoding="UTF-8"?>
<!-- The request trace form and the result of its last action. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:param name="param" select="/.."/>
  <xsl:template match="/">
    <div class="requestTrace">
      <form action="/tools/requesttrace" method="get">
        <select name="space">
          <xsl:for-each select="/modules/module//spaces/space">
            <option value="{hash}">
              <xsl:if test="hash = document($param)/resolve/space"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
              <xsl:value-of select="ancestor::module/name"/> / <xsl:value-of select="name"/>
            </option>
          </xsl:for-each>
        </select>
        <textarea name="uri"><xsl:value-of select="document($param)/resolve/uri"/></textarea>
        <select name="verb">
          <option value="1">SOURCE</option>
          <option value="2"><xsl:if test="document($param)/resolve/verb = '2'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>SINK</option>
        </select>
        <button type="submit" name="action1" value="resolve">resolve</button>
        <button type="submit" name="action1" value="execute">execute</button>
        <button type="submit" name="action1" value="display">display</button>
      </form>
      <xsl:for-each select="document($param)/resolve/resolution">
        <div class="resolution">
          <xsl:choose>
            <xsl:when test="class">
              <p>endpoint: <xsl:value-of select="class"/> (<xsl:value-of select="toString"/>)</p>
              <p>physical: <xsl:value-of select="physicalHash"/></p>
              <p>logical: <xsl:value-of select="id"/> <xsl:value-of select="logicalHash"/></p>
              <ol class="scope"><xsl:for-each select="scope/level"><li><xsl:value-of select="space"/> <xsl:value-of select="hash"/></li></xsl:for-each></ol>
            </xsl:when>
            <xsl:otherwise><p>no endpoint resolved</p></xsl:otherwise>
          </xsl:choose>
          <ul class="trace">
            <xsl:for-each select="trace//space">
              <li><xsl:value-of select="name"/>: <xsl:for-each select="endpoint"><span class="match-{match}"><xsl:value-of select="grammar"/></span><xsl:text> </xsl:text></xsl:for-each></li>
            </xsl:for-each>
          </ul>
        </div>
      </xsl:for-each>
      <xsl:for-each select="document($param)/resolve/response">
        <table class="response">
          <xsl:for-each select="*[not(self::usermeta or self::expiry)]"><tr><th><xsl:value-of select="local-name()"/></th><td><xsl:value-of select="."/></td></tr></xsl:for-each>
          <tr><th>expiry</th><td><xsl:value-of select="expiry//type"/><xsl:text> </xsl:text><xsl:value-of select="expiry//time"/></td></tr>
          <xsl:for-each select="usermeta/value"><tr><th><xsl:value-of select="key"/></th><td><xsl:value-of select="text()"/></td></tr></xsl:for-each>
        </table>
      </xsl:for-each>
    </div>
  </xsl:template>
</xsl:stylesheet>
